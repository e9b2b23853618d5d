/*
 * Registers one broadcast receiver for wired-headset plug events and turns each plug-state change
 * into a connected or disconnected callback.
 */
package audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class HeadsetMonitor {

    private var receiver: BroadcastReceiver? = null

    fun register(context: Context, onConnected: () -> Unit, onDisconnected: () -> Unit) {
        val intentFilter = IntentFilter()

        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)

        // A receiver from an earlier register is replaced, so it neither acts twice nor leaks.
        receiver?.let { context.unregisterReceiver(it) }
        receiver = HeadsetReceiver(onDisconnected, onConnected)

        context.registerReceiver(receiver, intentFilter)
    }

    fun unregister(context: Context) {
        // Removes the receiver stored by the last register call.
        context.unregisterReceiver(receiver)
    }

    internal class HeadsetReceiver (
        val onDisconnected: () -> Unit,
        val onConnected: () -> Unit
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Headset plug broadcasts are sticky, so registering replays the current state; that
            // replay is skipped so only real changes fire callbacks.
            if (isInitialStickyBroadcast) {
                return
            }

            if (!intent.hasExtra("state")) {
                return
            }

            // State 0 means unplugged and 1 means plugged; other values are ignored.
            when (intent.getIntExtra("state", 0)) {
                0 -> {
                    onDisconnected()
                }
                1 -> {
                    onConnected()
                }
                else -> return
            }
        }
    }
}
