/*
 * Carries out method-channel requests against a live Activity. Permission requests go to the
 * injected PermissionService and orientation to the injected OrientationService; the rest reads
 * the package manager, Build, resources or window flags. Several methods catch failures and answer
 * with a "device_configuration" error. The private Intent helpers fill one Intent that
 * openSettings starts, and the wake-lock methods and keepBrightnessOn all work on the same
 * FLAG_KEEP_SCREEN_ON window flag.
 */
package device.configuration

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class DeviceActionsImpl(
    private val permissionService: PermissionService,
    private val deviceOrientationService: OrientationService,
): DeviceActions {
    /**
     * Fallback target for every settings request: the system page for this app's own details,
     * addressed by a package: URI.
     */
    private fun Intent.applyAppDetailsSettings(activity: Activity) {
        action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        addCategory(Intent.CATEGORY_DEFAULT)
        data = Uri.parse("package:${activity.packageName}")
    }
    /**
     * Picks the notification-settings page by API level; below Lollipop no such page is used and
     * the app details page opens instead.
     */
    private fun Intent.applyNotificationSettings(activity: Activity) {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
            // Between Lollipop and O, the package and uid go in as plain string extras rather than
            // under the EXTRA_APP_PACKAGE key used from O on.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra("app_package", activity.packageName)
                putExtra("app_uid", activity.applicationInfo.uid)
            }
            else -> applyAppDetailsSettings(activity)
        }
    }
    /**
     * Same API-level split as the notification helper, but aimed at the system security settings;
     * below Lollipop it also falls back to app details.
     */
    private fun Intent.applySecuritySettings(activity: Activity) {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                action = android.provider.Settings.ACTION_SECURITY_SETTINGS
                putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                action = android.provider.Settings.ACTION_SECURITY_SETTINGS
                putExtra("app_package", activity.packageName)
                putExtra("app_uid", activity.applicationInfo.uid)
            }
            else -> applyAppDetailsSettings(activity)
        }
    }

    /**
     * Asks the injected permission service for its permission and leaves the reply on result to
     * that service.
     */
    override fun checkCamera(activity: Activity, result: MethodChannel.Result) {
        permissionService.requestPermission(activity, result)
    }

    /**
     * Builds a "name.code" string; for example, versionName 1.4 with version code 12 gives
     * "1.4.12".
     */
    override fun getAppVersion(activity: Activity, result: MethodChannel.Result) {
        try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // longVersionCode exists from API 28 on; older releases only have the int versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                packageInfo.versionCode.toString()
            }
            result.success("${packageInfo.versionName}.$versionCode")
        } catch (e: Exception) {
            result.error("device_configuration", "Failed to fetch app version", null)
        }
    }

    override fun getAppLocales(activity: Activity, result: MethodChannel.Result) {
        val locales = mutableListOf<String>()
        try {
            // Configuration.locales exists from API 24 on. On any failure the default locale is
            // used, so the list is never empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val configuration = activity.resources.configuration
                val systemLocales = configuration.locales
                for (index in 0 until systemLocales.size()) {
                    locales.add(systemLocales[index].toString())
                }
            } else {
                locales.add(Locale.getDefault().toString())
            }
        } catch (_: Throwable) {
            locales.add(Locale.getDefault().toString())
        }
        result.success(locales)
    }

    /**
     * Replies with the requested state whether or not the flag had to change, so callers can treat
     * the result as the state now in force.
     */
    override fun setWakeLockState(activity: Activity, result: MethodChannel.Result, enabled: Boolean) {
        try {
            val isWakeLockEnabled = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0

            // Already in the requested state, so it answers without touching the window.
            if (isWakeLockEnabled == enabled) {
                result.success(enabled)
                return
            }

            if (enabled) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            result.success(enabled)
        } catch (_: Exception) {
            result.error("device_configuration", "Failed to set wake lock state", null)
        }
    }

    /**
     * Formats brand and model, then a new line with the OS release and its SDK number in
     * parentheses.
     */
    override fun getDeviceInformation(activity: Activity, result: MethodChannel.Result) {
        result.success("${Build.BRAND} ${Build.MODEL},\nAndroid: ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
    }

    /**
     * Looks up the label of this app's ApplicationInfo; a null info is sent as an empty string,
     * while a failed lookup answers with an error.
     */
    override fun getAppName(activity: Activity, result: MethodChannel.Result) {
        try {
            val pm = activity.packageManager
            val ai: ApplicationInfo? = pm.getApplicationInfo(activity.applicationInfo.packageName, 0)
            val applicationName = if (ai != null) pm.getApplicationLabel(ai) else null
            result.success(applicationName ?: "")
        } catch (_: Exception) {
            result.error("device_configuration", "Failed to fetch app name", null)
        }
    }

    /**
     * Maps the Dart-side name onto the three-value Orientation and drops the direction within a
     * family: landscapeLeft and landscapeRight both give Landscape, portraitUp and portraitDown
     * both give Portrait, and "all" and "unknown" both give All.
     */
    override fun setDeviceOrientation(activity: Activity, orientation: String?, result: MethodChannel.Result) {
        val resultOrientation = when (orientation) {
            "landscapeLeft" -> Orientation.Landscape
            "portraitDown" -> Orientation.Portrait
            "unknown" -> Orientation.All
            "all" -> Orientation.All
            "portraitUp" -> Orientation.Portrait
            "landscape" -> Orientation.Landscape
            "landscapeRight" -> Orientation.Landscape
            else -> null
        }

        // Null or unrecognised names reach here and are refused before the activity is touched.
        if (resultOrientation == null) {
            result.error("incorrect_arguments", "invalid orientation", null)
            return
        }

        deviceOrientationService.setOrientation(activity, resultOrientation)
        result.success(true)
    }

    /**
     * Sets or clears the same FLAG_KEEP_SCREEN_ON that the wake-lock methods use, so
     * getWakeLockState reports true after keepBrightnessOn(true).
     */
    override fun keepBrightnessOn(keepOn: Boolean, activity: Activity, result: MethodChannel.Result) {
        if (keepOn) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        result.success(keepOn)
    }

    /**
     * Fills one Intent through a helper chosen by name and starts it; null and unknown names open
     * the app details page.
     */
    override fun openSettings(activity: Activity, settings: String?, result: MethodChannel.Result) {
        try {
            val intent = Intent()
            when (settings) {
                "biometrics" -> intent.applySecuritySettings(activity)
                "notifications" -> intent.applyNotificationSettings(activity)
                else -> intent.applyAppDetailsSettings(activity)
            }
            activity.startActivity(intent)
            result.success(true)
        } catch (_: Exception) {
            // For example, a failed "notifications" request reports "Failed to open notifications
            // settings".
            result.error("device_configuration", "Failed to open $settings settings", null)
        }
    }

    override fun getWakeLockState(activity: Activity, result: MethodChannel.Result) {
        try {
            val isWakeLockEnabled = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
            result.success(isWakeLockEnabled)
        } catch (_: Exception) {
            result.error("device_configuration", "Failed to check wake lock state", null)
        }
    }

    override fun getBundleId(activity: Activity, result: MethodChannel.Result) {
        try {
            result.success(activity.packageName)
        } catch (_: Exception) {
            result.error("device_configuration", "Failed to fetch app id", null)
        }
    }

    /**
     * Makes the same permissionService call as checkCamera, so both requests get whatever
     * permission that service handles.
     */
    override fun requestGallery(activity: Activity, result: MethodChannel.Result) {
        permissionService.requestPermission(activity, result)
    }
}
