/*
 * Ties a MethodChannel to one MethodCallRouter and keeps that router's activity and permission
 * listener in step with the Flutter activity lifecycle. The engine attach creates both the channel
 * and the router, so every activity callback relies on it coming first. Detach and config-change
 * detach remove the listener and clear the activity, and reattach repeats the attach.
 */
package device.configuration

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/** DeviceConfigurationPlugin */
class DeviceConfigurationPlugin : FlutterPlugin, ActivityAware {
    private lateinit var handler: MethodCallRouter
    private lateinit var channel: MethodChannel
    /**
     * Held so that the listener can be removed from the same binding it was added to.
     */
    private var activityBinding: ActivityPluginBinding? = null
    companion object {
        /**
         * Channel name; the Dart side must open its channel with this exact name.
         */
        private const val PLUGIN = "device_configuration"
    }
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        handler.setActivity(binding.activity)
        binding.addRequestPermissionsResultListener(handler)
        activityBinding = binding
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, PLUGIN)
        handler = MethodCallRouter(binding.applicationContext, null)
        channel.setMethodCallHandler(handler)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(handler)
        handler.setActivity(null)
        activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        handler.setActivity(null)
        handler.onAttach(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
