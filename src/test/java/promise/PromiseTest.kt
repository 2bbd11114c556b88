/*
 * Checks how a rejection flows down a chain: then is skipped, handle sees the error, and
 * onErrorReturn turns it into a value.
 */
package promise

import app.ad.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PromiseTest {
    private val error = IllegalStateException("failed")

    @Test
    fun anErrorSkipsThenAndReachesHandleAndOnErrorReturn() {
        // then on a failed promise passes rejected(error) on without calling the function, so this
        // AssertionError never fires.
        val failed = PromiseLite.rejected<Int>(error).then<Int> { throw AssertionError("then ran") }
        assertEquals(null to error, failed.await())
        assertEquals(1, failed.onErrorReturn { 1 }.await().first)
    }

    @Test
    fun zipRejectsWhenEitherSideRejects() {
        assertSame(error, PromiseLite.zip(PromiseLite.rejected<Int>(error), PromiseLite.resolved(2)).await().second)
        // zip chains second inside first's then, so a rejection on either side reaches the result.
        assertSame(error, PromiseLite.zip(PromiseLite.resolved(1), PromiseLite.rejected<Int>(error)).await().second)
    }
}
