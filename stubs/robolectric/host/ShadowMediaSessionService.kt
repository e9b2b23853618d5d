// Stand-in for Android's media session service, which Robolectric leaves out: each session that an app creates gets
// a session binder that keeps what the session publishes (its metadata) and a controller binder that hands a
// controller's transport controls and media buttons on to the session's callback, as the system does.
package host

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager
import java.lang.reflect.Proxy

@Implements(MediaSessionManager::class)
class ShadowMediaSessionService : ShadowMediaSessionManager() {

    @Implementation
    protected fun createSession(
        @ClassName("android.media.session.MediaSession\$CallbackStub") callback: Any,
        tag: String,
        sessionInfo: Bundle?
    ): ISession {
        val session = callback as ISessionCallback
        // Callbacks get this process's pid and uid; Android passes the calling controller's.
        val pid = Process.myPid()
        val uid = Process.myUid()
        var metadata: MediaMetadata? = null
        val token = Binder()
        val controller = binder(ISessionController::class.java) { name, args ->
            when (name) {
                "play" -> session.onPlay(args[0] as String, pid, uid)
                "pause" -> session.onPause(args[0] as String, pid, uid)
                "fastForward" -> session.onFastForward(args[0] as String, pid, uid)
                "rewind" -> session.onRewind(args[0] as String, pid, uid)
                "seekTo" -> session.onSeekTo(args[0] as String, pid, uid, args[1] as Long)
                "sendMediaButton" -> {
                    val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, args[1] as KeyEvent)
                    // Passes sequence 0 and no result receiver, and answers true whatever the
                    // session does.
                    session.onMediaButton(args[0] as String, pid, uid, intent, 0, null)
                    true
                }
                "getMetadata" -> metadata
                "asBinder" -> token
                else -> null
            }
        }
        // Only metadata is kept; the rest the session publishes, such as playback state, is
        // dropped, unlike the system.
        return binder(ISession::class.java) { name, args ->
            when (name) {
                "getController" -> controller
                "setMetadata" -> { metadata = args[0] as MediaMetadata?; null }
                else -> null
            }
        }
    }

    /** A binder of type that answers through answer; calls it leaves unanswered get the type's default. */
    private fun <T> binder(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                java.lang.Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        })
}
