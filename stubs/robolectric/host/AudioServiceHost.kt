// Stand-in for Android's part of the host on Robolectric, which leaves services to the test: AudioService is
// created as the system would, bound to whoever binds it, and handed each intent that starts it.
package host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.bellatro.audio_player.AudioService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class AudioServiceHost(private val application: Application) {
    /**
     * Android creates the service on first start or bind; this host creates it at construction.
     */
    val service: ServiceController<AudioService> = Robolectric.buildService(AudioService::class.java).create()
    private var startId = 0
    private var binds = 0

    init {
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, AudioService::class.java),
            service.get().onBind(Intent())
        )
    }

    /** Runs the main looper until it is idle, handing each intent that starts the service to onStartCommand. */
    fun idle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(application).nextStartedService ?: return
            // Robolectric lists each bind among the started services too, but a bind does not start the service.
            if (shadowOf(application).boundServiceConnections.size > binds) {
                binds++
            } else {
                service.get().onStartCommand(intent, 0, ++startId)
            }
        }
    }
}
