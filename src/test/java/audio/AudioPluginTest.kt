/*
 * Drives the audio plug-in through its audio_player channel as Dart would, then reads
 * Robolectric's shadows of the media player, audio manager, notification manager and media session
 * to check the effects. attach runs before each test: it registers the playable sources, makes
 * every created player strict about call order, builds the service host and attaches the plug-in
 * to the messenger. call delivers one method and then idles the host so the service's answer has
 * run before anything is checked. The calls sent back to Dart are compared as strings, in order.
 */
package audio

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import host.AudioServiceHost
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioPluginTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Built anew in attach for every test; tests reach the running service through it.
     */
    private lateinit var host: AudioServiceHost
    /**
     * Both are set by the create listener each time the plug-in makes a MediaPlayer, so they
     * always refer to the latest player.
     */
    private lateinit var player: ShadowMediaPlayer
    private lateinit var mediaPlayer: MediaPlayer

    @Before
    fun attach() {
        // The shadow player only knows sources given media info here; the durations are in
        // milliseconds and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), ShadowMediaPlayer.MediaInfo(DURATION, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER_URL), ShadowMediaPlayer.MediaInfo(OTHER_DURATION, 0))
        // As on a device, a call in a state that does not allow it throws.
        ShadowMediaPlayer.setCreateListener { created, shadow ->
            mediaPlayer = created
            player = shadow.apply { invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
        }
        host = AudioServiceHost(application)
        AudioPluginHandler().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(application, messenger))
    }

    /**
     * Returns the reply as text such as success(true), so answers compare as strings; the host is
     * idled after every delivery.
     */
    private fun call(method: String, arguments: Any? = null): String =
        messenger.deliver("audio_player", method, arguments).also { host.idle() }.toString()

    private fun initialize(extra: Map<String, String> = emptyMap()) =
        call("initialize", mapOf("url" to URL, "title" to "Song", "artist" to "Singer", "album" to "Album") + extra)

    /**
     * Only the call text, such as onProgressChange(1000); the channel name is dropped.
     */
    private fun sentToDart(): List<String> = messenger.sent.map { it.second.toString() }

    /**
     * Moves the main looper's clock forward, which runs delayed work such as the once-a-second
     * progress poll, then idles the host.
     */
    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        host.idle()
    }

    /**
     * The first posted notification, or null once it has been cancelled.
     */
    private fun notification(): Notification? =
        shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.firstOrNull()

    /**
     * The media session token travels in the notification's extras, so the tests reach the session
     * the way a system controller would.
     */
    private fun token(): MediaSession.Token =
        notification()!!.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java)!!

    private fun controller() = MediaControllerCompat(application, MediaSessionCompat.Token.fromToken(token()))

    @Test
    fun initializePreparesTheSourceAndShowsTheNotification() {
        assertEquals("success(true)", initialize())

        // initialize answers Dart with the prepared source's duration, here 95_000 ms.
        assertEquals(listOf("onInitialize($DURATION)"), sentToDart())
        assertEquals(State.PREPARED, player.state)
        val notification = notification()!!
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Singer", notification.extras.getString(Notification.EXTRA_SUB_TEXT))
        assertEquals("Album", notification.extras.getString(Notification.EXTRA_TEXT))
        // Before play the first action is Play; it becomes Pause while playing, as the next test
        // checks.
        assertEquals(listOf("Play", "Rewind", "Fast Forward"), notification.actions.map { it.title })
        // The notification posted is also the one the service was put into the foreground with.
        assertEquals(notification, shadowOf(host.service.get()).lastForegroundNotification)
        val metadata = token().binder.metadata
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals(DURATION.toLong(), metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))
    }

    @Test
    fun initializeWithAnImageShowsTheArtworkAndItsColour() {
        val image = File.createTempFile("art", ".png")
        // A solid saturated colour gives the artwork a colour that cannot come out as the default,
        // which the assertion below relies on.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(250, 200, 120)) }
            .compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())

        initialize(mapOf("imageUrl" to image.path))
        // The notification with artwork appears only after the image is loaded, so the test polls
        // for up to ten seconds, idling the host each time.
        val deadline = System.currentTimeMillis() + 10_000
        while (notification() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            host.idle()
        }

        val notification = notification()!!
        assertNotNull(notification.getLargeIcon())
        assertTrue(notification.color != Notification.COLOR_DEFAULT)
    }

    @Test
    fun playAndPauseDriveThePlayerFocusAndNotification() {
        initialize()

        call("play")
        assertEquals(State.STARTED, player.state)
        // Playing requests audio focus and pausing abandons it; the title of the first action
        // follows the state.
        assertNotNull(shadowOf(audioManager).lastAudioFocusRequest)
        assertEquals("Pause", notification()!!.actions[0].title)

        call("pause")
        assertEquals(State.PAUSED, player.state)
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        assertEquals("Play", notification()!!.actions[0].title)
        assertEquals(listOf("onInitialize($DURATION)", "onPlay", "onPause"), sentToDart())
    }

    @Test
    fun seekToAndChangeRateReachThePlayer() {
        initialize()
        call("play")

        // seekTo reads timeInMillis from a map, while changeRate takes the bare rate as its
        // argument.
        assertEquals("success(true)", call("seekTo", mapOf("timeInMillis" to 40_000)))
        assertEquals(40_000, player.currentPositionRaw)

        assertEquals("success(true)", call("changeRate", 1.5))
        // The rate reaches the player as the speed of its PlaybackParams, so 1.5 becomes 1.5f.
        assertEquals(1.5f, mediaPlayer.playbackParams.speed)
    }

    @Test
    fun resetReleasesThePlayerAndRemovesTheNotification() {
        initialize()
        call("play")

        call("reset")

        // END is the shadow state after the player has been released.
        assertEquals(State.END, player.state)
        assertNull(notification())
    }

    @Test
    fun progressIsSentEverySecondAndCompletionRewinds() {
        initialize()
        // Half a second is below one progress interval, so nothing is sent for the first source
        // before it is replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // A new source replaces the prepared one without a reset, and only its progress is polled.
        call("initialize", mapOf("url" to OTHER_URL))
        call("play")

        // Each second of play sends one onProgressChange with the position in ms: 1000, then 2000.
        advance(1)
        advance(1)
        assertEquals(listOf("onInitialize($DURATION)", "onInitialize($OTHER_DURATION)", "onPlay",
            "onProgressChange(1000)", "onProgressChange(2000)"), sentToDart())

        // Another 120 s takes the position from 2000 past the 120_000 ms end, so onComplete is
        // sent and the player is rewound to 0.
        advance(OTHER_DURATION / 1000L)
        assertTrue(sentToDart().contains("onComplete"))
        assertEquals(0, player.currentPositionRaw)
    }

    @Test
    fun aSourceThatFailsToLoadSendsOnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN_URL), IOException("unreachable"))

        call("initialize", mapOf("url" to BROKEN_URL))

        // A source that fails sends onError with the exception's text and no onInitialize.
        assertEquals(listOf("onError(java.io.IOException: unreachable)"), sentToDart())

        // reset still releases the player of a failed source and sends nothing more to Dart.
        call("reset")
        assertEquals(State.END, player.state)
        assertEquals(1, sentToDart().size)
    }

    @Test
    fun mediaSessionControlsPlayPauseAndSeek() {
        initialize()
        val controls = controller().transportControls

        // Worked positions: seeking to 40_000 and playing one second gives 41_000; fastForward
        // adds 30_000 to reach 71_000, and rewind takes it back to 41_000.
        controls.play(); host.idle()
        assertEquals(State.STARTED, player.state)
        controls.seekTo(40_000); advance(1)
        assertEquals(41_000, player.currentPositionRaw)
        controls.fastForward(); host.idle()
        assertEquals(71_000, player.currentPositionRaw)
        controls.rewind(); host.idle()
        assertEquals(41_000, player.currentPositionRaw)
        controls.pause(); host.idle()
        assertEquals(State.PAUSED, player.state)
    }

    @Test
    fun notificationActionsReachTheService() {
        initialize()

        // The first action toggles: Play starts playback, and in the rebuilt notification the same
        // slot, now Pause, pauses it.
        notification()!!.actions[0].actionIntent.send(); host.idle(); advance(1)
        assertEquals(State.STARTED, player.state)
        notification()!!.actions[0].actionIntent.send(); host.idle(); advance(1)
        assertEquals(State.PAUSED, player.state)
    }

    @Test
    fun headsetUnplugAndExternalPausePausePlayback() {
        initialize()
        call("play")
        // A state of 0 in ACTION_HEADSET_PLUG means unplugged; a pause key sent as a media-button
        // broadcast must pause as well.
        application.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)); host.idle()
        assertEquals(State.PAUSED, player.state)

        call("play")
        application.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))); host.idle()
        assertEquals(State.PAUSED, player.state)
    }

    @Test
    fun audioFocusLossPausesPlayback() {
        initialize()
        call("play")
        // The focus listener given with the request, called directly as the system would when
        // another app takes focus.
        val focus = shadowOf(audioManager).lastAudioFocusRequest.listener

        // A transient loss pauses but keeps the focus request; a permanent loss pauses and
        // abandons it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); host.idle()
        assertEquals(State.PAUSED, player.state)
        assertNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)

        call("play")
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); host.idle()
        assertEquals(State.PAUSED, player.state)
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun taskRemovedStopsAndReleasesEverything() {
        initialize()
        call("play")

        // onTaskRemoved is the call the system makes when the app's task is swiped away.
        host.service.get().onTaskRemoved(null)

        assertEquals(State.END, player.state)
        assertNull(notification())
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun destroyedServiceStopsAndLetsTheHeadsetAndControllersGo() {
        initialize()
        notification()!!.actions[0].actionIntent.send(); host.idle()

        host.service.destroy()

        assertEquals(State.END, player.state)
        assertNull(notification())
        // None of the plug-in's headset or controller receivers may remain registered with the
        // application after the service is destroyed.
        assertTrue(shadowOf(application).registeredReceivers.none {
            it.broadcastReceiver is HeadsetMonitor.HeadsetReceiver || it.broadcastReceiver is ControllerHelper.ControllerReceiver
        })
    }

    @Test
    fun fastForwardAndRewindStayWithinTheTrack() {
        initialize()
        call("play")
        advance(1)
        val controls = controller().transportControls

        // A skip that would leave the track is not applied at all rather than clamped: rewinding
        // from 1_000 stays at 1_000, and fast-forwarding from 81_000 would pass the 95_000 end, so
        // it stays at 81_000, while 40_000 moves to 70_000.
        controls.rewind(); host.idle()
        assertEquals(1_000, player.currentPositionRaw)

        call("seekTo", mapOf("timeInMillis" to 40_000))
        controls.fastForward(); host.idle()
        assertEquals(70_000, player.currentPositionRaw)

        call("seekTo", mapOf("timeInMillis" to 80_000))
        advance(1)
        controls.fastForward(); host.idle()
        assertEquals(81_000, player.currentPositionRaw)
    }

    @Test
    fun missingArgumentsAnswerErrors() {
        initialize()

        // The code error matches what deliver produces when the handler throws a RuntimeException.
        assertEquals("error(error, Argument url is required when calling the initialize method.)",
            call("initialize", mapOf("title" to "Song")))
        assertEquals("error(error, Argument rate is required when calling the changeRate method.)", call("changeRate"))
    }

    companion object {
        const val URL = "https://example.com/song.mp3"
        const val BROKEN_URL = "https://example.com/missing.mp3"
        const val DURATION = 95_000
        const val OTHER_URL = "https://example.com/other.mp3"
        const val OTHER_DURATION = 120_000
    }
}
