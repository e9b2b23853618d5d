// Stand-in for the media device: Robolectric's ShadowMediaPlayer has no playback params, which AudioPlayer plays
// and sets its speed through. As on a device, the params are kept, and a non-zero speed starts a prepared or paused
// player.
package host

import android.media.MediaPlayer
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

@Implements(MediaPlayer::class)
class ShadowPlaybackMediaPlayer : ShadowMediaPlayer() {
    private var params = PlaybackParams()

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
        // A zero speed leaves the player as it is, though on Android it pauses playback.
        if (params.speed != 0f && (state == State.PREPARED || state == State.PAUSED)) {
            start()
        }
    }
}
