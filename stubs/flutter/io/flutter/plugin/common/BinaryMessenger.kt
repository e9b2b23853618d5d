// Stand-in for the Flutter engine (not served by any registry): the messenger that carries every channel,
// with the engine's side that delivers Dart's calls to the plug-ins and collects the calls they send back.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** The calls that the plug-ins sent to Dart, in order, as channel name and call. */
    val sent = mutableListOf<Pair<String, MethodCall>>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Only records the call; Flutter's messenger encodes the message and hands it to Dart.
     */
    fun send(channel: String, call: MethodCall) {
        sent.add(channel to call)
    }

    /**
     * Engine's side: delivers Dart's call on channel and returns its reply, which the handler may fill in later.
     * As in the engine, a RuntimeException thrown by the handler becomes an error reply, and a channel without
     * a handler answers not implemented.
     */
    fun deliver(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, null)
        }
        return reply
    }

    /** The reply that Dart gets: null until the plug-in answers. */
    class Reply : MethodChannel.Result {
        /**
         * A second answer overwrites the first here, whereas Flutter's reply throws
         * IllegalStateException when answered twice.
         */
        var answer: String? = null
            private set

        override fun success(result: Any?) {
            answer = "success($result)"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answer = "error($errorCode, $errorMessage)"
        }

        override fun notImplemented() {
            answer = "notImplemented"
        }

        override fun toString(): String = answer ?: "(no reply yet)"
    }
}
