/*
 * Bridges the Flutter "audio_player" method channel to a bound AudioService. onMethodCall wraps
 * each call in a ServiceCallHandler and passes it to withService. withService runs it at once if
 * the service is bound, or else starts and binds the service and runs it when the connection
 * arrives. When the service binds, its events are forwarded back over the channel as onInitialize,
 * onProgressChange, onPlay, onPause, onComplete and onError. A channel send that throws is
 * reported as onError, and if that report also throws it is logged.
 */
package audio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.bellatro.audio_player.AudioService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AudioPluginHandler() : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var context: Context? = null
    private var audioService: AudioService? = null
    private var serviceConnection: ServiceConnection? = null

    /**
     * Reads the named argument and casts it to T without a check. If the argument is absent it
     * throws IllegalArgumentException naming the argument and method; otherwise it passes the
     * value to block.
     */
    private fun <T> parseArgument(call: MethodCall, name: String, block: (T) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        (call.argument<Any>(name) as T? ?: throw IllegalArgumentException("Argument $name is required when calling the ${call.method} method.")).let { block(it) }
    }

    /**
     * Runs once per connection, before the first queued call, so events from that call already
     * reach Flutter.
     */
    private fun onServiceBound(service: AudioService) {
        // Wire up the service events
        service.durationListener = { value -> invokeMethod("onInitialize", value) }
        service.positionListener = { value -> invokeMethod("onProgressChange", value) }
        service.onPlayCallback = { invokeMethod("onPlay") }
        service.onPauseCallback = { invokeMethod("onPause") }
        service.onCompleteCallback = { invokeMethod("onComplete") }
        service.onErrorCallback = { error -> reportError(error) }
    }

    /**
     * While unbound, block runs later from onServiceConnected, after onMethodCall has already
     * returned.
     */
    private fun withService(block: (AudioService) -> Unit) {
        if (audioService != null) {
            block(audioService!!)
            return
        }

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
                val audioService = (service as AudioService.LocalBinder).getService()
                onServiceBound(audioService)
                block(audioService)
                // The field is cached only after listeners are wired and the first block has run;
                // later calls then take the direct path above.
                this@AudioPluginHandler.audioService = audioService
            }

            override fun onServiceDisconnected(componentName: ComponentName?) {
                this@AudioPluginHandler.audioService = null
            }
        }

        val intent = Intent(context, AudioService::class.java)
        context?.let {
            if (!it.isServiceRunning(AudioService::class.java)) {
                // The service is started as well as bound so it keeps running after it is unbound.
                it.startService(intent)
            }
        }
        serviceConnection?.let {
            context?.bindService(intent, it, Context.BIND_AUTO_CREATE)
        }

    }

    private fun reportError(error: Exception): Any? {
        return try {
            channel?.invokeMethod("onError", error.toString())
        } catch (e: Exception) {
            Log.e(AudioPluginHandler::class.java.simpleName, e.message, e)
        }
    }

    /**
     * Callback results are ignored; a send failure becomes an onError message instead of
     * propagating into the service.
     */
    private fun invokeMethod(method: String, arguments: Any? = null): Any? {
        return try {
            channel?.invokeMethod(method, arguments)
        } catch (e: Exception) {
            reportError(e)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        createChannel(binding.applicationContext, binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the service binding and cached references stay as they are.
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        withService(
            ServiceCallHandler(
                call,
                this,
                result
            )
        )
    }

    private fun createChannel(context: Context, messenger: BinaryMessenger) {
        val channel = MethodChannel(messenger, "audio_player")
        // Incoming calls are handled by a second instance, built with the private constructor,
        // that holds the context needed for binding. This attached instance keeps only the
        // channel.
        channel.setMethodCallHandler(AudioPluginHandler(context, channel))
        this.channel = channel
    }

    private constructor(context: Context, channel: MethodChannel?) : this() {
        this.context = context
        this.channel = channel
    }

    /**
     * Function object handed to withService that maps the channel method name onto an AudioService
     * call.
     */
    internal class ServiceCallHandler (
        val call: MethodCall,
        val plugin: AudioPluginHandler,
        val result: MethodChannel.Result
    ) : (AudioService) -> Unit {

        internal class UrlArgumentHandler (
            val call: MethodCall,
            val service: AudioService
        ) : (String) -> Unit {
            /**
             * title, artist, album and imageUrl are optional and passed as null when absent.
             */
            override fun invoke(url: String) {
                service.setSource(
                    url,
                    call.argument<String>("title"),
                    call.argument<String>("artist"),
                    call.argument<String>("album"),
                    call.argument<String>("imageUrl")
                )
            }
        }

        internal class SeekArgumentHandler (
            val service: AudioService
        ) : (Int) -> Unit {
            override fun invoke(timeInMilliSeconds: Int) {
                service.seekTo(timeInMilliSeconds.toLong())
            }
        }

        override fun invoke(service: AudioService) {

            // An unmatched method name does nothing and still gets success below.
            when (call.method) {
                "play" -> service.play()
                "pause" -> service.pause()
                "initialize" -> plugin.parseArgument<String>(call, "url", UrlArgumentHandler(call, service))
                "changeRate" -> service.setSpeed(
                    call.arguments<Double>()
                        ?: throw IllegalArgumentException("Argument rate is required when calling the ${call.method} method.")
                )
                "reset" -> service.stopPlayback()
                "seekTo" -> plugin.parseArgument<Int>(call, "timeInMillis", SeekArgumentHandler(service))
            }

            // Reached only if the dispatch above did not throw.
            result.success(true)
        }
    }
}
