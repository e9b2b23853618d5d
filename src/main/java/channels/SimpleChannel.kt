/*
 * A rendezvous channel: a buffer reported as both always empty and always full makes each send
 * wait until a receiver takes the element directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package channels

import kotlinx.coroutines.channels.AbstractChannel

/**
 * Channel whose buffer is always empty.
 */
internal class SimpleChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    protected override final val isBufferAlwaysEmpty: Boolean get() = true
    protected override final val isBufferEmpty: Boolean get() = true
    protected override final val isBufferAlwaysFull: Boolean get() = true
    protected override final val isBufferFull: Boolean get() = true
}
