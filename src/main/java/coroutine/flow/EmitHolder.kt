package coroutine.flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector.emit] as a plain three-argument function that takes the continuation explicitly.
 */
internal object EmitHolder {
    /**
     * A suspend emit reference is also a Function3 taking the continuation last; it may return
     * COROUTINE_SUSPENDED.
     */
    val emitFunction: Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> =
        FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
}
