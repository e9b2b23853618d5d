/*
 * Coroutine context element that carries a throwable and is looked up through its Key companion.
 */
package coroutine.flow

import kotlin.coroutines.CoroutineContext

class Failure(
    @JvmField val exception: Throwable,
) : CoroutineContext.Element {
    override val key: CoroutineContext.Key<*> = Key

    companion object Key : CoroutineContext.Key<Failure>
}
