/*
 * Routes method-channel calls by name to a fresh DeviceActionsImpl and turns permission results
 * for its own request code into events. onMethodCall first needs an activity, which the plugin
 * sets through setActivity. It then rejects names outside supportedMethods, unpacks any argument
 * and delegates; a few listed names are answered with notImplemented. onRequestPermissionsResult
 * posts a PermissionServiceEvent on EventBus only for PERMISSION_CODE.
 */
package device.configuration

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class MethodCallRouter(
    context: Context,
    private var activity: Activity?
) : MethodChannel.MethodCallHandler,
    PluginRegistry.RequestPermissionsResultListener {
    /**
     * Names are checked against this list before any actions object is built; a name missing here
     * gets notImplemented even if the when below has a branch for it.
     */
    @Suppress("SpellCheckingInspection")
    private val supportedMethods = listOf(
        "keepBrightnessOn",
        "setBrightness",
        "getBrightness",
        "startAudioSession",
        "endAudioSession",
        "setVolume",
        "getVolume",
        "requestAudio",
        "checkAudio",
        "requestCamera",
        "checkCamera",
        "requestGallery",
        "checkGallery",
        "requestLocation",
        "checkLocation",
        "setDeviceOrientation",
        "getAppLocales",
        "getAppName",
        "getBundleId",
        "getDeviceInformation",
        "getAppVersion",
        "openSettings",
        "getWakeLockState",
        "setWakeLockState"
    )

    /**
     * A new DeviceActionsImpl with its own permission handler and orientation service is built for
     * each call, so nothing carries over between calls.
     */
    private fun createActions(): DeviceActions =
        DeviceActionsImpl(CameraPermissionHandler(), OrientationServiceImpl())

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Local copy, so the null check holds even if setActivity runs during the call and Kotlin
        // can smart-cast it.
        val activity = activity
        if (activity == null) {
            result.error("Registrar error", "can't get activity", null)
            return
        }
        if (!supportedMethods.contains(call.method)) {
            result.notImplemented()
            return
        }
        val method = call.method
        val actions = createActions()
        when (method) {
            "requestCamera" -> {
                actions.checkCamera(activity, result)
                return
            }
            "checkCamera" -> {
                actions.checkCamera(activity, result)
                return
            }
            "requestGallery" -> {
                actions.requestGallery(activity, result)
                return
            }
            "checkGallery" -> {
                actions.requestGallery(activity, result)
                return
            }
            "getDeviceInformation" -> {
                actions.getDeviceInformation(activity, result)
                return
            }
            "getAppLocales" -> {
                actions.getAppLocales(activity, result)
                return
            }
            "getAppVersion" -> {
                actions.getAppVersion(activity, result)
                return
            }
            "setDeviceOrientation" -> {
                // The argument must be a bare String; a missing or non-string argument errors
                // here, while an unrecognised string is refused inside setDeviceOrientation.
                val orientation = call.arguments as? String
                if (orientation == null) {
                    result.error("incorrect_arguments", "args should be provided", null)
                    return
                }
                actions.setDeviceOrientation(activity, orientation, result)
                return
            }
            "openSettings" -> {
                // A missing or non-string argument becomes null, which opens the app details page
                // rather than erroring.
                actions.openSettings(activity, call.arguments as? String, result)
                return
            }
            "getWakeLockState" -> {
                actions.getWakeLockState(activity, result)
                return
            }
            "setWakeLockState" -> {
                // Only a Boolean argument is accepted; anything else, such as the string "true",
                // gets incorrect_arguments.
                val enabled = call.arguments as? Boolean
                if (enabled != null) {
                    actions.setWakeLockState(activity, result, enabled)
                } else
                    result.error("incorrect_arguments", "args should be provided", null)
                return
            }
            "getAppName" -> {
                actions.getAppName(activity, result)
                return
            }
            "getBundleId" -> {
                actions.getBundleId(activity, result)
                return
            }
            "keepBrightnessOn" -> {
                val keepOn = call.arguments as? Boolean
                if (keepOn != null) {
                    actions.keepBrightnessOn(keepOn, activity, result)
                } else
                    result.error("incorrect_arguments", "args should be provided", null)
                return
            }
            "checkLocation",
            "requestLocation",
            "requestAudio",
            "setBrightness",
            "getBrightness",
            "checkAudio",
            "endAudioSession",
            "startAudioSession",
            "setVolume",
            "getVolume" -> {
                result.notImplemented()
                return
            }
        }
        result.notImplemented()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // Returning true marks the result as consumed, and other codes are left for other
        // listeners.
        if (requestCode == PermissionServiceEvent.PERMISSION_CODE) {
            // The grant results are passed along on EventBus to whatever subscribes to
            // PermissionServiceEvent; this router does not reply to any MethodChannel.Result
            // itself.
            EventBus.post(PermissionServiceEvent(requestCode, grantResults))
            return true
        }
        return false
    }

    fun onAttach(context: Context?) {
        // stub
    }
}
