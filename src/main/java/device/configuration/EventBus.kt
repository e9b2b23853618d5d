package device.configuration

import u7.a_2

object EventBus {
    private val subject = f8.a_2.n<Any>()

    /**
     * Subscribers receive only posted events of eventType, all carried by one shared subject.
     */
    fun <T> ofType(eventType: Class<T>): a_2<T> = subject.i(eventType)

    fun post(event: Any) {
        subject.e(event)
    }
}
