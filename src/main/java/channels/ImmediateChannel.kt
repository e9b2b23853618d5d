/*
 * Lets senders complete without waiting by storing unreceived elements in the send queue rather
 * than a buffer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package channels

import kotlinx.coroutines.channels.AbstractChannel
import kotlinx.coroutines.channels.Closed
import kotlinx.coroutines.channels.OFFER_FAILED
import kotlinx.coroutines.channels.OFFER_SUCCESS

/**
 * Channel whose sender never suspends: when no receiver takes the element, it is kept with [sendBuffered].
 */
internal class ImmediateChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    /**
     * The base class keeps no buffer of its own, so waiting elements live only in the send queue.
     */
    protected final override val isBufferAlwaysEmpty: Boolean get() = true
    protected final override val isBufferEmpty: Boolean get() = true
    protected final override val isBufferAlwaysFull: Boolean get() = false
    protected final override val isBufferFull: Boolean get() = false

    protected override fun offerInternal(element: E): Any {
        while (true) {
            val result = super.offerInternal(element)
            when {
                result === OFFER_SUCCESS -> return OFFER_SUCCESS
                result === OFFER_FAILED -> {
                    // A null result means the element was queued. A Closed result is returned. Any
                    // other result means a receiver arrived meanwhile, so the loop offers again.
                    val sendResult = sendBuffered(element)
                        ?: return OFFER_SUCCESS // the element was buffered
                    if (sendResult is Closed<*>) return sendResult
                }
                result is Closed<*> -> return result
                else -> error("Invalid offerInternal result $result")
            }
        }
    }
}
