package coroutine.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Continuation with an empty context that ignores the result it is resumed with.
 */
internal object NoOpContinuation : Continuation<Any?> {
    override val context: CoroutineContext = EmptyCoroutineContext
    /**
     * Values and exceptions are both dropped, so nothing resumed through this reaches a caller.
     */
    override fun resumeWith(result: Result<Any?>) {
        // Intentionally empty.
    }
}
