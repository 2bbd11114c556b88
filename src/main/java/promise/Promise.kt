package promise

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/**
 * One outcome, a value or an error, that may arrive later on another thread. Each callback runs
 * once, whether it was added before or after the promise settled: on the executor given to
 * observeOn, else on the thread that settles it.
 */
@Suppress("UNCHECKED_CAST")
class Promise<out T> internal constructor(private val executor: Executor?) {
    private val callbacks = ArrayList<Runnable>()
    private var settled = false
    private var failed = false
    private var value: Any? = null
    private var error: Throwable? = null

    internal fun settle(failed: Boolean, value: Any?, error: Throwable?) {
        synchronized(this) {
            if (settled) return
            settled = true
            this.failed = failed
            this.value = value
            this.error = error
        }
        callbacks.forEach { it.run() }
    }

    private fun whenSettled(callback: Runnable) {
        if (synchronized(this) { !settled && callbacks.add(callback) }) return
        callback.run()
    }

    // The returned promise takes the outcome of the promise that step gives; a throw rejects it
    private fun <R> chain(executor: Executor?, step: () -> Promise<R>?): Promise<R> {
        val next = Promise<R>(executor)
        whenSettled {
            val run = Runnable {
                try {
                    val result = step() ?: PromiseLite.resolved(null)
                    result.whenSettled { next.settle(result.failed, result.value, result.error) }
                } catch (throwable: Throwable) {
                    next.settle(true, null, throwable)
                }
            }
            if (executor == null) run.run() else executor.execute(run)
        }
        return next
    }

    fun <R> then(function: PromiseFunction<in T, out Promise<R>?>): Promise<R> =
        chain(executor) { if (failed) PromiseLite.rejected(error) else function.apply(value as T) }

    fun observeOn(executor: Executor): Promise<T> = chain(executor) { this }

    fun <R> onErrorReturn(function: PromiseFunction<in Throwable?, out R>): Promise<R> =
        chain(executor) { PromiseLite.resolved(if (failed) function.apply(error) else value as R) }

    fun <R> handle(function: PromiseBiFunction<in T?, in Throwable?, out Promise<R>?>): Promise<R> =
        chain(executor) { if (failed) function.apply(null, error) else function.apply(value as T, null) }
}

object PromiseLite {
    @JvmStatic
    fun <T> resolved(value: T): Promise<T> = Promise<T>(null).apply { settle(false, value, null) }

    @JvmStatic
    fun <T> rejected(error: Throwable?): Promise<T> = Promise<T>(null).apply { settle(true, null, error) }

    @JvmStatic
    fun <T> deferred(): Deferred<T> = Deferred(Promise(null))

    /** Runs the task on the executor; its result or what it throws settles the promise. */
    @JvmStatic
    fun <T> create(executor: Executor, task: Callable<T>): Promise<T> {
        val deferred = deferred<T>()
        executor.execute {
            try {
                deferred.resolve(task.call())
            } catch (throwable: Throwable) {
                deferred.reject(throwable)
            }
        }
        return deferred.promise()
    }

    @JvmStatic
    fun <A, B> zip(first: Promise<A>, second: Promise<B>): Promise<Tuple<A, B>> =
        first.then { a -> second.then { b -> resolved(Tuple(a, b)) } }
}

class Deferred<T> internal constructor(private val promise: Promise<T>) {
    fun resolve(value: T) = promise.settle(false, value, null)

    fun reject(error: Throwable?) = promise.settle(true, null, error)

    fun promise(): Promise<T> = promise
}

/** Posts each task to the looper. */
class LooperExecutor(looper: Looper) : Executor {
    private val handler = Handler(looper)

    override fun execute(task: Runnable) {
        handler.post(task)
    }
}

typealias Tuple<A, B> = Pair<A, B>

fun interface PromiseFunction<T, R> {
    fun apply(t: T): R
}

fun interface PromiseBiFunction<T, U, R> {
    fun apply(t: T, u: U): R
}
