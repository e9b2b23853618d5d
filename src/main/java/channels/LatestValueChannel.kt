@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package channels

import kotlinx.coroutines.ASSERTIONS_ENABLED
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.RESUME_TOKEN
import kotlinx.coroutines.channels.AbstractChannel
import kotlinx.coroutines.channels.Closed
import kotlinx.coroutines.channels.EMPTY
import kotlinx.coroutines.channels.OFFER_SUCCESS
import kotlinx.coroutines.channels.POLL_FAILED
import kotlinx.coroutines.channels.Receive
import kotlinx.coroutines.channels.ReceiveOrClosed
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.internal.UndeliveredElementException
import kotlinx.coroutines.internal.callUndeliveredElementCatchingException

/**
 * Channel that buffers only the latest sent element. A new element replaces one that was not received yet, and the
 * replaced element is passed to the onUndeliveredElement handler.
 *
 * While the buffer is empty, [offerInternal] hands the element directly to a waiting receiver if there is one.
 */
internal class LatestValueChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    /**
     * Reports a buffer that may hold an element, so receivers are served from latestValue and not
     * only by direct hand-off.
     */
    protected final override val isBufferAlwaysEmpty: Boolean get() = false
    protected final override val isBufferEmpty: Boolean get() = latestValue === EMPTY
    protected final override val isBufferAlwaysFull: Boolean get() = false
    protected final override val isBufferFull: Boolean get() = false

    // All variables are protected by lock
    private val lock = ReentrantLock()
    private var latestValue: Any? = EMPTY // Either EMPTY or the buffered element

    /**
     * Stores element and returns, rather than throws, any failure of the handler for the replaced
     * value. latestValue is updated even when the handler fails.
     */
    private fun swapValue(element: E): UndeliveredElementException? {
        val value = latestValue
        @Suppress("UNCHECKED_CAST")
        val result = if (value !== EMPTY) onUndeliveredElement?.callUndeliveredElementCatchingException(value as E) else null
        latestValue = element
        return result
    }

    protected override val bufferDebugString: String get() = "(value=$latestValue)"

    @OptIn(InternalCoroutinesApi::class)
    protected override fun offerInternal(element: E): Any {
        var resumed: ReceiveOrClosed<E>? = null
        lock.withLock {
            closedForSend?.let { return it }
            // Receivers are handed an element directly only while nothing is buffered. Otherwise
            // the new element just replaces the buffered one.
            if (latestValue === EMPTY) {
                // A receiver whose tryResumeReceive gives null is dropped and the next one is
                // tried. The loop stops when no receiver is left.
                while (true) {
                    val receive = takeFirstReceiveOrPeekClosed() ?: break
                    // A Closed token at the head of the queue means the channel is closed, and it
                    // is returned as the offer result.
                    if (receive is Closed) return receive
                    val token = receive.tryResumeReceive(element, null)
                    if (token != null) {
                        if (ASSERTIONS_ENABLED && token !== RESUME_TOKEN) throw AssertionError()
                        resumed = receive
                        break
                    }
                }
            }
            if (resumed == null) {
                // The new element is already stored when a handler failure is rethrown, so it
                // stays buffered.
                (swapValue(element) as Throwable?)?.let { throw it } // throw if a handler does
                return OFFER_SUCCESS // let them know that we stored element in a buffer
            }
        }
        resumed!!.completeResumeReceive(element) // but do not hold the lock while completing continuation
        return resumed!!.offerResult
    }

    // result is `E|POLL_FAILED|Closed`
    protected override fun pollInternal(): Any? {
        val result: Any? // E
        lock.withLock {
            val value = latestValue
            // A value buffered before close is still returned. Only an empty buffer reports Closed
            // or POLL_FAILED.
            if (value === EMPTY) return closedForSend ?: POLL_FAILED
            result = value
            latestValue = EMPTY
        }
        return result
    }

    /**
     * Queued under the same lock as offerInternal and pollInternal, so the queue and latestValue
     * are always seen together.
     */
    protected override fun enqueueReceiveInternal(receive: Receive<E>): Boolean {
        lock.withLock {
            return super.enqueueReceiveInternal(receive)
        }
    }
}
