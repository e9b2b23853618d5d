/*
 * Drives the device configuration plug-in through its device_configuration channel with a
 * Robolectric activity behind it. attach builds the activity, wraps it in a binding and attaches
 * the plug-in to both the engine and that binding, so calls that need the activity and permission
 * results both reach it. Each test compares the reply text and the activity's or application's
 * shadow state; a permission request leaves its reply open until a result is fed through the
 * binding.
 */
package device.configuration

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceConfigurationPluginTest {
    private val application = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val plugin = DeviceConfigurationPlugin()
    private lateinit var activity: Activity
    private lateinit var binding: ActivityPluginBinding

    @Before
    fun attach() {
        // A fresh activity each test, so orientation, window flags and permission requests start
        // clean.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        binding = ActivityPluginBinding(activity)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(application, messenger))
        plugin.onAttachedToActivity(binding)
    }

    /**
     * Returns the reply text, which is (no reply yet) while a call waits on a permission result.
     */
    private fun call(method: String, arguments: Any? = null): String =
        messenger.deliver("device_configuration", method, arguments).toString()

    /**
     * Feeds a CAMERA result through the binding as the activity would; returns whether any
     * listener handled it.
     */
    private fun permissionResult(requestCode: Int, result: Int) =
        binding.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(result))

    @Test
    fun cameraAndGalleryAnswerAtOnceWhenGranted() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)

        // With CAMERA granted, camera and gallery calls all answer true at once and nothing is
        // requested from the activity.
        for (method in listOf("requestCamera", "checkCamera", "requestGallery", "checkGallery")) {
            assertEquals("success(true)", call(method))
        }
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun cameraIsAskedForAndAnsweredByThePermissionResult() {
        // Without the grant the reply stays open and the plug-in asks the activity for CAMERA.
        val reply = messenger.deliver("device_configuration", "requestCamera")
        assertEquals("(no reply yet)", reply.toString())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // A result under another request code, here 7, is not handled and leaves the reply open;
        // only 101 answers it.
        assertFalse(permissionResult(7, PackageManager.PERMISSION_GRANTED))
        assertEquals("(no reply yet)", reply.toString())
        permissionResult(101, PackageManager.PERMISSION_GRANTED)
        assertEquals("success(true)", reply.toString())

        // checkGallery asks the same way, so a denied result under 101 answers it false.
        val second = messenger.deliver("device_configuration", "checkGallery")
        permissionResult(101, PackageManager.PERMISSION_DENIED)
        assertEquals("success(false)", second.toString())
    }

    @Test
    fun setDeviceOrientationLocksTheActivity() {
        val expected = mapOf(
            "landscapeLeft" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "landscapeRight" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            "portraitUp" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "portraitDown" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "all" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            "unknown" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        )
        for ((name, orientation) in expected) {
            // BEHIND is set before each name, so a name that left the orientation untouched would
            // fail the check.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND
            assertEquals("success(true)", call("setDeviceOrientation", name))
            // Both landscape sides give plain landscape, both portrait sides give plain portrait,
            // and all and unknown unlock the orientation.
            assertEquals(name, orientation, activity.requestedOrientation)
        }

        // An unlisted name and a missing argument give different incorrect_arguments messages.
        assertEquals("error(incorrect_arguments, invalid orientation)", call("setDeviceOrientation", "sideways"))
        assertEquals("error(incorrect_arguments, args should be provided)", call("setDeviceOrientation"))
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun appAndDeviceFactsAreReported() {
        // Overrides the package info Robolectric reports, so version, long version code and label
        // are known values.
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).apply {
            versionName = "2.3.1"
            longVersionCode = 45
            applicationInfo!!.nonLocalizedLabel = "Bellatro"
        }

        // The version is versionName and longVersionCode joined by a dot: 2.3.1 and 45 give
        // 2.3.1.45.
        assertEquals("success(2.3.1.45)", call("getAppVersion"))
        assertEquals("success(Bellatro)", call("getAppName"))
        assertEquals("success(com.bellatro.audio_player)", call("getBundleId"))
        // The locale list follows the fr-rFR qualifier set by @Config.
        assertEquals("success([fr_FR])", call("getAppLocales"))
        // Brand and model, a comma and a newline, then the release with the SDK level in brackets.
        assertEquals("success(${Build.BRAND} ${Build.MODEL},\nAndroid: ${Build.VERSION.RELEASE} (35))", call("getDeviceInformation"))
    }

    @Test
    fun openSettingsStartsTheMatchingSettingsPage() {
        // biometrics opens the security settings and notifications the app's notification
        // settings, each with the package as EXTRA_APP_PACKAGE; no argument opens the app's
        // details page through a package: URI.
        call("openSettings", "biometrics")
        val security = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, security.action)
        assertEquals(application.packageName, security.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        call("openSettings", "notifications")
        val notifications = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
        assertEquals(application.packageName, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        assertEquals("success(true)", call("openSettings"))
        val details = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${application.packageName}", details.dataString)
    }

    @Test
    fun wakeLockAndBrightnessSetTheKeepScreenOnFlag() {
        // True when the window carries FLAG_KEEP_SCREEN_ON.
        fun keepScreenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

        assertEquals("success(false)", call("getWakeLockState"))
        assertEquals("success(true)", call("setWakeLockState", true))
        assertEquals(true, keepScreenOn())
        assertEquals("success(true)", call("getWakeLockState"))
        // keepBrightnessOn answers with the value it was given, and it drives the same window flag
        // as setWakeLockState.
        assertEquals("success(false)", call("keepBrightnessOn", false))
        assertEquals(false, keepScreenOn())
        assertEquals("success(true)", call("keepBrightnessOn", true))
        assertEquals(true, keepScreenOn())

        // A non-boolean argument and a missing one are refused with the same message.
        assertEquals("error(incorrect_arguments, args should be provided)", call("setWakeLockState", "on"))
        assertEquals("error(incorrect_arguments, args should be provided)", call("keepBrightnessOn"))
    }

    @Test
    fun unimplementedNamesAndMissingActivityAnswerAsListed() {
        // Names the plug-in does not implement answer notImplemented rather than an error.
        assertEquals("notImplemented", call("setVolume"))
        assertEquals("notImplemented", call("vibrate"))

        // Once detached, calls needing the activity answer a Registrar error and permission
        // results are no longer handled.
        plugin.onDetachedFromActivity()

        assertEquals("error(Registrar error, can't get activity)", call("getAppName"))
        assertFalse(permissionResult(101, PackageManager.PERMISSION_GRANTED))
    }
}
