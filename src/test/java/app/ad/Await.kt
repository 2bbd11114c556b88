package app.ad

import android.os.Looper
import java.util.concurrent.CompletableFuture
import org.robolectric.Shadows.shadowOf
import promise.Promise

/** Waits for the promise, idling the main looper that the loaders deliver on: (value, error). */
fun <T> Promise<T>.await(): Pair<T?, Throwable?> {
    val outcome = CompletableFuture<Pair<T?, Throwable?>>()
    handle<Unit> { value, error -> outcome.complete(value to error); null }
    repeat(1000) {
        if (outcome.isDone) return outcome.get()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    throw AssertionError("the promise did not settle")
}
