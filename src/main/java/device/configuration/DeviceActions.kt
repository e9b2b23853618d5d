/*
 * Declares the device and app operations that the method-channel router calls. Each one answers
 * through the MethodChannel.Result it is given, with success or error, instead of returning a
 * value, so an implementation must reply exactly once per call.
 */
package device.configuration

import android.app.Activity
import io.flutter.plugin.common.MethodChannel

interface DeviceActions {
    fun checkCamera(activity: Activity, result: MethodChannel.Result)
    fun getAppVersion(activity: Activity, result: MethodChannel.Result)
    fun getAppLocales(activity: Activity, result: MethodChannel.Result)
    fun setWakeLockState(activity: Activity, result: MethodChannel.Result, enabled: Boolean)
    fun getDeviceInformation(activity: Activity, result: MethodChannel.Result)
    fun getAppName(activity: Activity, result: MethodChannel.Result)
    /**
     * Orientation and settings arrive as raw, possibly null strings, and the implementation
     * decides which names it accepts.
     */
    fun setDeviceOrientation(activity: Activity, orientation: String?, result: MethodChannel.Result)
    fun keepBrightnessOn(keepOn: Boolean, activity: Activity, result: MethodChannel.Result)
    fun openSettings(activity: Activity, settings: String?, result: MethodChannel.Result)
    fun getWakeLockState(activity: Activity, result: MethodChannel.Result)
    fun getBundleId(activity: Activity, result: MethodChannel.Result)
    fun requestGallery(activity: Activity, result: MethodChannel.Result)
}
