/*
 * Listens for media-button broadcasts and turns a pressed play or pause key into the matching
 * callback. register wraps the two callbacks in a ControllerReceiver and registers it for
 * ACTION_MEDIA_BUTTON, holding one receiver at a time. unregister removes that receiver and must
 * get the context it was registered with.
 */
package audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import androidx.core.content.ContextCompat

class ControllerHelper {

    private var receiver: BroadcastReceiver? = null

    fun register(context: Context, play: () -> Unit, pause: () -> Unit) {
        val intentFilter = IntentFilter()

        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON)

        // A receiver from an earlier register is replaced, so it neither acts twice nor leaks.
        receiver?.let { context.unregisterReceiver(it) }
        // The callbacks are captured in the receiver, so new callbacks take effect only through a
        // new register.
        receiver = ControllerReceiver(play, pause)

        // External controllers are other apps, so the receiver is exported.
        ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Pass the context used in register.
     */
    fun unregister(context: Context) {
        context.unregisterReceiver(receiver)
    }

    internal class ControllerReceiver (
        val play: () -> Unit,
        val pause: () -> Unit
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a KeyEvent extra is ignored.
            @Suppress("DEPRECATION")
            val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return

            // Only the key down counts, so one press acts once.
            if (event.action != KeyEvent.ACTION_DOWN) {
                return
            }

            // Any other key code falls through and does nothing; only the separate play and pause
            // keys are handled, not a combined play-pause key.
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY -> play()
                KeyEvent.KEYCODE_MEDIA_PAUSE -> pause()
            }
        }
    }
}
