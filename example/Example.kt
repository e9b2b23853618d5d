// The start: does the Flutter engine's part for both plug-ins, with Android's part played by Robolectric, and prints
// each call that Dart sends, its reply, and every call that a plug-in sends back to Dart.
package example

import android.app.Activity
import android.os.Looper
import audio.AudioPluginHandler
import device.configuration.DeviceConfigurationPlugin
import host.AudioServiceHost
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Robolectric supplies the Android framework, so Activity, Looper and MediaPlayer run on the JVM;
 * main drives this class through JUnitCore like any test.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val messenger = BinaryMessenger()
    /**
     * How many entries of messenger.sent have been printed already, so each call back to Dart is
     * printed exactly once.
     */
    private var printed = 0

    private fun printSentToDart() {
        messenger.sent.drop(printed).forEach { (channel, call) -> println("  $channel -> Dart: $call") }
        printed = messenger.sent.size
    }

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Android's part: the service that the audio plug-in starts and binds, and a source of three minutes.
        val host = AudioServiceHost(application)
        // The shadow player can load URL only because media info is registered for it: 180_000 ms
        // is the length and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), ShadowMediaPlayer.MediaInfo(180_000, 0))

        // Both plug-ins are attached with this one binding, so all their channels go through the
        // same messenger.
        val engine = FlutterPlugin.FlutterPluginBinding(application, messenger)
        AudioPluginHandler().onAttachedToEngine(engine)
        DeviceConfigurationPlugin().apply {
            onAttachedToEngine(engine)
            // Only the device plug-in is given the activity; the audio plug-in is attached to the
            // engine alone.
            onAttachedToActivity(ActivityPluginBinding(activity))
        }

        fun send(channel: String, method: String, arguments: Any? = null) {
            val reply = messenger.deliver(channel, method, arguments)
            // The host is idled before printing, so the printed reply and calls back reflect the
            // work done in answer to this call.
            host.idle()
            println("Dart -> $channel: ${MethodCall(method, arguments)} = $reply")
            printSentToDart()
        }

        send("audio_player", "initialize", mapOf("url" to URL, "title" to "Night Train", "artist" to "The Rails", "album" to "Stations"))
        send("audio_player", "play")
        println("(three seconds pass)")
        // Moving the main looper's clock three seconds on runs the delayed work posted there, such
        // as the progress calls printed next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        printSentToDart()
        send("audio_player", "pause")
        send("device_configuration", "getBundleId")
        send("device_configuration", "getDeviceInformation")
        // The orientation is a bare string argument, not a map, unlike initialize's arguments.
        send("device_configuration", "setDeviceOrientation", "landscapeLeft")
        send("device_configuration", "setWakeLockState", true)
        send("device_configuration", "getWakeLockState")
        send("device_configuration", "getBrightness")
    }

    companion object {
        const val URL = "https://example.com/night-train.mp3"
    }
}

fun main() {
    val result = JUnitCore.runClasses(Example::class.java)
    // Each failure is printed with its stack trace, and the exit code is 0 only when every test
    // passed, so a script can check the run.
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
