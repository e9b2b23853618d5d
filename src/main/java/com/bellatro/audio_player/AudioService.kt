package com.bellatro.audio_player

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import androidx.palette.graphics.Palette

import audio.AudioPlayer
import audio.ControllerHelper
import audio.HeadsetMonitor
import audio.MediaIcons

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.util.concurrent.TimeUnit

class AudioService : Service() {

    // Callbacks for playback events
    var onPlayCallback: (() -> Unit)? = null
    var onPauseCallback: (() -> Unit)? = null
    var onCompleteCallback: (() -> Unit)? = null
    var onErrorCallback: ((Exception) -> Unit)? = null
    var positionListener: ((Long) -> Unit)? = null
    var durationListener: ((Long) -> Unit)? = null

    private var playbackState = PlaybackStateCompat.STATE_NONE
    private var position = 0L
    private var duration = 0L
    private var focusLost = false
    private var foregroundStarted: Boolean = false

    // Check if the media player is currently playing
    private val isPlaying
        get() = playbackState == PlaybackStateCompat.STATE_PLAYING

    // Binder given to the clients
    private val binder by lazy { LocalBinder() }

    // Media session for handling playback and external controls
    private val mediaSession by lazy {
        MediaSessionCompat(this, "com.bellatro.audio_player").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    super.onPlay()
                    this@AudioService.play()
                }

                override fun onPause() {
                    super.onPause()
                    this@AudioService.pause()
                }

                override fun onFastForward() {
                    super.onFastForward()
                    this@AudioService.fastForward()
                }

                override fun onRewind() {
                    super.onRewind()
                    this@AudioService.rewind()
                }

                override fun onSeekTo(pos: Long) {
                    super.onSeekTo(pos)
                    this@AudioService.seekTo(pos)
                }

                override fun onStop() {
                    super.onStop()
                    this@AudioService.stopPlayback()
                }
            })
        }
    }

    // Media player instance for handling audio playback
    private val player by lazy {
        // The duration stored here bounds fastForward and is published to the session metadata.
        AudioPlayer(
            onPrepared = { dur ->
                duration = dur
                durationListener?.invoke(dur)
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                mediaSession.setMetadata(metadataBuilder.build())
            },
            onProgress = { pos ->
                position = pos
                positionListener?.invoke(pos)
                updatePlaybackState()
            },
            onComplete = {
                onCompleteCallback?.invoke()
            },
            onError = { error ->
                onErrorCallback?.invoke(error)
            }
        )
    }

    // Build playback state actions
    private val playbackStateBuilder by lazy {
        // ACTION_PLAY_PAUSE covers both onPlay and onPause. Seek, fast forward, rewind and stop map
        // to the session callbacks below.
        PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_STOP
            )
    }

    // Builders for metadata and notification
    private val metadataBuilder = MediaMetadataCompat.Builder()
    /**
     * The builder is replaced on every updateNotification call. This initial one is never built,
     * because foregroundStarted stays false until a notification has been composed.
     */
    private var notificationBuilder = NotificationCompat.Builder(this, MEDIA_PLAYBACK_CHANNEL_ID)
    /**
     * Int.MIN_VALUE never equals a PlaybackStateCompat state, so the first comparison always
     * counts as a change.
     */
    private var lastPlaybackState: Int = Int.MIN_VALUE

    // Audio focus request for managing audio output
    private val audioFocusRequest by lazy {
        AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN).apply {
            setOnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        // Resuming only happens if this service paused itself for a transient
                        // loss. A user pause leaves focusLost false.
                        if (focusLost && !isPlaying) {
                            // Below API 31, resume playing automatically
                            // From API 31 on, the user needs to resume playing manually
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                play()
                            }
                            focusLost = false
                        } else if (isPlaying) {
                            // Continue playing
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        // Permanent loss clears the flag, so pause() abandons focus and a later
                        // gain never resumes on its own.
                        focusLost = false
                        pause() // Pause playback when focus is lost
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        if (isPlaying) {
                            // This is set before pause() so that pause() keeps audio focus instead
                            // of abandoning it.
                            focusLost = true
                            pause() // Temporarily pause playback
                        }
                    }
                }
            }
        }.build()
    }

    private val audioManager by lazy {
        getSystemService(AUDIO_SERVICE) as AudioManager
    }

    // Headset state listener
    private val headsetMonitor by lazy { HeadsetMonitor() }

    // External control listener
    private val controllerHelper by lazy { ControllerHelper() }

    private val notificationManager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()

        // The headset monitor is unregistered before cleanup, so a disconnect can no longer call
        // pause() on a released player.
        headsetMonitor.unregister(this)
        controllerHelper.unregister(this)

        // Stop playback and clean up resources when the service is destroyed
        stopPlayback()
        mediaSession.release()
    }

    // Stops the player and performs cleanup operations.
    fun stopPlayback() {
        // Order matters: the player is released first, the notification removed, then the session
        // deactivated and focus given up.
        player.release() // Release the media player
        playbackState = PlaybackStateCompat.STATE_NONE // Reset playback state

        stopForegroundNotification() // Remove notification
        mediaSession.isActive = false // Deactivate the media session
        abandonAudioFocus() // Abandon audio focus
        stopSelf() // Stop the service
    }

    // Handle stopping playback when the app is removed from the recent tasks.
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopPlayback() // Stop playback
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle incoming media button events
        MediaButtonReceiver.handleIntent(mediaSession, intent)

        // This runs on every start command, including media button intents, not only the first
        // start. Each register replaces the receiver of the one before.
        headsetMonitor.register(this, onConnected = {}, onDisconnected = {
            pause()
        })

        controllerHelper.register(this, play = {}, pause = {
            pause()
        })

        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY // Do not recreate the service after it is killed
    }

    private fun showNotificationWithArt(
        title: String?,
        artist: String?,
        album: String?,
        artUri: String?
    ) {
        // Without artwork the service enters the foreground at once instead of waiting for an
        // image load.
        if (artUri.isNullOrBlank()) {
            updateNotification(title, artist, album)
            startForegroundNotification()
            foregroundStarted = true
            return
        }

        Glide.with(this@AudioService)
            .asBitmap()
            .load(artUri)
            .into(object : CustomTarget<Bitmap>() {
                // A failed artwork load still shows the notification, just without art or colour.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    updateNotification(title, artist, album)
                    startForegroundNotification()
                    foregroundStarted = true
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Palette runs asynchronously, so the foreground start happens inside its
                    // callback. If no light vibrant swatch exists, white is used.
                    Palette.from(resource).generate { palette ->
                        val color = palette?.getLightVibrantColor(Color.WHITE) ?: Color.WHITE
                        if (palette != null) {
                            updateNotification(title, artist, album, resource, color)
                        } else {
                            updateNotification(title, artist, album, resource)
                        }
                        startForegroundNotification()
                        foregroundStarted = true
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the media playback foreground type is passed explicitly.
            startForeground(NOTIFICATION_ID, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notificationBuilder.build())
        }
    }

    // Update the notification with new metadata and album art.
    private fun updateNotification(title: String?, artist: String?, album: String?, albumArt: Bitmap? = null, color: Int? = null) {
        if (title != null)
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        if (artist != null)
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
        if (albumArt != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
        }
        mediaSession.setMetadata(metadataBuilder.build())

        // Create notification channel for devices running Android Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        // Create an intent that will open the app when the notification is tapped
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT refreshes
        // an existing intent with request code 0.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,  // Request code
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // Create a PendingIntent for the MediaButtonReceiver
        val mediaButtonPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(
            this,
            PlaybackStateCompat.ACTION_STOP
        )

        // Create MediaStyle
        val mediaStyle = MediaStyle()
            .setMediaSession(mediaSession.sessionToken)
            .setShowActionsInCompactView(0, 1, 2)
            .setCancelButtonIntent(mediaButtonPendingIntent)
            .setShowCancelButton(true)

        // Build the notification using NotificationCompat
        notificationBuilder = NotificationCompat.Builder(this, MEDIA_PLAYBACK_CHANNEL_ID)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Show on the lock screen
            .setContentIntent(pendingIntent)
            .setSmallIcon(MediaIcons.PLAY) // Set the small icon for the notification
            .setDeleteIntent(mediaButtonPendingIntent)
            .setSilent(true) // Disable the notification sound
            .setStyle(mediaStyle) // Apply the MediaStyle
            .setOngoing(true) // Notification is ongoing (can't be dismissed by the user)

        if (artist != null)
            notificationBuilder.setSubText(artist)
        if (album != null)
            notificationBuilder.setContentText(album)
        if (title != null)
            notificationBuilder.setContentTitle(title)
        if (albumArt != null)
            notificationBuilder.setLargeIcon(albumArt)
        if (color != null)
            notificationBuilder.setColor(color)

        updateActions(notificationBuilder)
    }

    // Add the actions, or only replace the play/pause action if they already exist
    @SuppressLint("RestrictedApi")
    private fun updateActions(builder: NotificationCompat.Builder, isPlaying: Boolean = false) {
        // mActions is a restricted field. Actions are added in the order play/pause, rewind, fast
        // forward, so indexes 0, 1 and 2 match setShowActionsInCompactView(0, 1, 2). Only index 0
        // is ever swapped afterwards.
        if (builder.mActions.isNullOrEmpty()) {
            builder.addAction(
                NotificationCompat.Action.Builder(
                    if (isPlaying) MediaIcons.PAUSE else MediaIcons.PLAY,
                    if (isPlaying) "Pause" else "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)
                ).build()
            )
            builder.addAction(
                NotificationCompat.Action.Builder(
                    MediaIcons.REWIND,
                    "Rewind",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_REWIND)
                ).build()
            )
            builder.addAction(
                NotificationCompat.Action.Builder(
                    MediaIcons.FAST_FORWARD,
                    "Fast Forward",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_FAST_FORWARD)
                ).build()
            )
        } else {
            builder.mActions[0] = NotificationCompat.Action.Builder(
                if (isPlaying) MediaIcons.PAUSE else MediaIcons.PLAY,
                if (isPlaying) "Pause" else "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)
            ).build()
        }
    }

    // Create a notification channel for Android Oreo and above.
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // Creating a channel with an existing ID changes at most its name and description, so this
        // can run on every update.
        val channel = NotificationChannel(
            MEDIA_PLAYBACK_CHANNEL_ID,
            "Media Playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Media Playback Controls"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    // Update the media session's playback state
    private fun updatePlaybackState() {
        val state = playbackStateBuilder.setState(playbackState, position, player.getSpeed()).build()
        mediaSession.setPlaybackState(state)

        // Update notification actions
        if (foregroundStarted) {
            // Actions and foreground status change only when the state differs from the last one
            // seen, so a position-only update just reposts the notification.
            if (playbackState != lastPlaybackState) {
                notificationBuilder.apply {
                    // While paused the notification stops being ongoing, so the user can swipe it
                    // away.
                    setOngoing(isPlaying)
                    updateActions(this, isPlaying)
                }

                if (isPlaying)
                    startForegroundNotification() // Run in the foreground while playing
                else
                    stopForeground(false) // Leave the foreground but keep the notification
            }

            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
        }
        // This is recorded even before the notification exists. A state set by setSource is
        // therefore not a change later, and the first change after the notification appears is the
        // next real transition.
        lastPlaybackState = playbackState
    }

    // Start playing the specified URL
    fun setSource(
        url: String,
        title: String?,
        artist: String?,
        album: String?,
        artUri: String?
    ) {
        player.play(url)

        mediaSession.isActive = true

        // A new source is reported as paused. The state becomes PLAYING only when play() runs.
        playbackState = PlaybackStateCompat.STATE_PAUSED
        updatePlaybackState()

        // This runs after updatePlaybackState, so that call finds foregroundStarted false and
        // posts nothing. The notification is then started here.
        showNotificationWithArt(title, artist, album, artUri)
    }

    // Pause the media player
    fun pause() {
        player.pause()

        playbackState = PlaybackStateCompat.STATE_PAUSED
        updatePlaybackState()

        // Notify the pause listener
        onPauseCallback?.invoke()

        // During a transient loss the focus request stays registered, so the AUDIOFOCUS_GAIN
        // callback can still arrive and resume playback.
        if (!focusLost)
            abandonAudioFocus() // Release audio focus
    }

    // Request audio focus for playback.
    private fun requestAudioFocus() {
        AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest)
    }

    // Abandon audio focus when playback stops.
    private fun abandonAudioFocus() {
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)
    }

    fun play() {
        requestAudioFocus()

        player.resume()

        playbackState = PlaybackStateCompat.STATE_PLAYING
        updatePlaybackState()

        onPlayCallback?.invoke()
    }

    // Remove the notification and leave the foreground state.
    private fun stopForegroundNotification() {
        stopForeground(true)
        notificationManager.cancel(NOTIFICATION_ID)

        foregroundStarted = false
    }

    // Rewind the media playback by a specified number of seconds
    fun rewind(seconds: Long = 30) {
        val milliseconds = TimeUnit.SECONDS.toMillis(seconds) // Convert seconds to milliseconds

        // Only seek if the new position doesn't go below zero
        if (position - milliseconds >= 0) {
            seekTo(position - milliseconds)
        }
    }

    // Fast-forward the media playback by a specified number of seconds
    fun fastForward(seconds: Long = 30) {
        val milliseconds = TimeUnit.SECONDS.toMillis(seconds) // Convert seconds to milliseconds

        // Only seek if the new position stays before the end
        if (position + milliseconds < duration) {
            seekTo(position + milliseconds)
        }
    }

    fun seekTo(milliseconds: Long) {
        // Position is updated ahead of the seek. onProgress later overwrites it with the position
        // the player reports.
        position = milliseconds
        player.seekTo(milliseconds)
        updatePlaybackState()
    }

    fun setSpeed(speed: Double) {
        player.setSpeed(speed)
    }

    inner class LocalBinder : Binder() {
        /**
         * In-process clients get the service instance directly to set callbacks and call playback
         * methods.
         */
        fun getService(): AudioService = this@AudioService
    }

    companion object {
        private const val NOTIFICATION_ID = 10
        private const val MEDIA_PLAYBACK_CHANNEL_ID = "media_playback_channel"
    }
}
