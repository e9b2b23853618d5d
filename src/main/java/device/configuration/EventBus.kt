/*
 * Process-wide event bus over one PublishSubject. post reaches only current subscribers, and
 * ofType filters by class.
 */
package device.configuration

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

object EventBus {
    private val subject = PublishSubject.create<Any>()

    fun <T : Any> ofType(eventType: Class<T>): Observable<T> = subject.ofType(eventType)

    fun post(event: Any) {
        subject.onNext(event)
    }
}
