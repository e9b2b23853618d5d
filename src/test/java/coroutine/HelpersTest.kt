/*
 * Checks small coroutine helpers directly, without the plug-ins: a flow base class that runs
 * emissions through a safe collector, three channels with different buffering rules, and pieces
 * for emitting outside a coroutine. Each test builds the helper, drives it with runBlocking where
 * it suspends, and asserts what a caller can observe.
 */
package coroutine

import app.flow.AbstractFlow
import channels.ImmediateChannel
import channels.LatestValueChannel
import channels.SimpleChannel
import coroutine.flow.EmitHolder
import coroutine.flow.Failure
import coroutine.flow.NoOpContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

class HelpersTest {
    /**
     * Emits 1, 2 and 3; with switchContext it first emits 0 from Dispatchers.Default, which the
     * safe collector must reject.
     */
    private class Numbers(val switchContext: Boolean = false) : AbstractFlow<Int>() {
        override suspend fun emit(collector: FlowCollector<Int>) {
            if (switchContext) withContext(Dispatchers.Default) { collector.emit(0) }
            for (value in 1..3) collector.emit(value)
        }
    }

    @Test
    fun abstractFlowEmitsThroughSafeCollector() = runBlocking {
        assertEquals(listOf(1, 2, 3), Numbers().toList())
        assertEquals(1, Numbers().first())
        // Emitting from another dispatcher breaks flow context preservation, so collecting throws
        // IllegalStateException at the first emit.
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { Numbers(switchContext = true).toList() } }
        assertTrue(error.message!!.contains("Flow invariant is violated"))
    }

    @Test
    fun channelsKeepTheirBufferRules() = runBlocking {
        val simple: Channel<Int> = SimpleChannel(null)
        // With no receiver waiting trySend fails, so SimpleChannel holds nothing; send suspends
        // until a receive meets it.
        assertTrue(simple.trySend(1).isFailure)
        launch { simple.send(2) }
        assertEquals(2, simple.receive())

        val immediate: Channel<Int> = ImmediateChannel(null)
        // ImmediateChannel takes every value at once, keeps their order and refuses sends after
        // close.
        for (value in 1..3) assertTrue(immediate.trySend(value).isSuccess)
        assertEquals(listOf(1, 2, 3), List(3) { immediate.tryReceive().getOrThrow() })
        immediate.close()
        assertTrue(immediate.trySend(4).isClosed)

        val replaced = mutableListOf<Int>()
        val latest: Channel<Int> = LatestValueChannel { replaced += it }
        // A waiting receiver gets the value directly; without one only the newest is kept and each
        // displaced value goes to the callback, so 1 and 2 are reported and 3 is received.
        val waiting = launch { assertEquals(0, latest.receive()) }
        yield()
        latest.trySend(0)
        waiting.join()
        for (value in 1..3) assertTrue(latest.trySend(value).isSuccess)
        assertEquals(listOf(1, 2), replaced)
        assertEquals(3, latest.receive())
        latest.send(4)
        latest.close()
        // A value sent before close is still received; only after it does receiveCatching report
        // closed.
        assertEquals(4, latest.receive())
        assertTrue(latest.receiveCatching().isClosed)
    }

    @Test
    fun emitHolderFailureAndNoOpContinuation() {
        val received = mutableListOf<Any?>()
        @Suppress("UNCHECKED_CAST")
        EmitHolder.emitFunction(FlowCollector { received += it }, "value", NoOpContinuation as Continuation<Unit>)
        assertEquals(listOf<Any?>("value"), received)

        val exception = RuntimeException("failed")
        // Failure is its own context key, so the same exception is read back from a context with
        // [Failure].
        assertTrue((EmptyCoroutineContext + Failure(exception))[Failure]!!.exception === exception)

        // Resuming with a failure must not throw.
        NoOpContinuation.resumeWith(Result.failure(exception))
    }
}
