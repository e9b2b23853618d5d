// Stand-in for the Flutter engine (not served by any registry): the members that the plug-ins call.
package io.flutter.plugin.common

/** A named channel between Dart and a plug-in, carried by the engine's messenger. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    /** Sends a call from the plug-in to Dart. */
    fun invokeMethod(method: String, arguments: Any?) {
        // Flutter encodes the call with a codec first; this stub sends the MethodCall unencoded.
        messenger.send(name, MethodCall(method, arguments))
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call: exactly one of these is called, at once or later. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
