/*
 * Streams one URL at a time through a single lazily created MediaPlayer and reports duration,
 * position, completion and errors through optional callbacks. play creates or resets the player,
 * sets the source, prepares it asynchronously and starts a once-a-second polling loop on a
 * Handler. The prepared listener sets isPrepared, which gates seeking, resuming and stopping until
 * preparation finishes. The requested speed is stored apart from the player so resume can reapply
 * it. release tears the player down and clears all state, so a later play builds a new player.
 */
package audio

import android.annotation.TargetApi
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import java.util.concurrent.TimeUnit

class AudioPlayer(
    private val onPrepared: ((Long) -> Unit)? = null,
    private val onProgress: ((Long) -> Unit)? = null,
    private val onComplete: (() -> Unit)? = null,
    private val onError: ((Exception) -> Unit)? = null
) {

    /**
     * Null before the first play and after release; only createPlayer assigns it.
     */
    private var player: MediaPlayer? = null

    /**
     * Both polling fields are null while polling is stopped; startProgressUpdates replaces them.
     */
    private var handler: Handler? = null
    private var progressUpdater: Runnable? = null

    /**
     * Last position sent to onProgress, used to skip repeats: while paused at 42000 ms, later
     * ticks read 42000 again and send nothing.
     */
    private var lastPosition: Long = 0
    private var isPrepared = false

    /**
     * Requested speed, kept across pauses so resume can reapply it; release sets it back to 1.0.
     */
    private var speed: Float = 1.0f

    fun play(url: String) {
        if (player == null) {
            createPlayer()
        } else {
            // A player that already has a source takes a new one only after a reset.
            player!!.reset()
            // The reset player counts as unprepared until the new prepareAsync completes.
            isPrepared = false
            // The old poll is removed first so startProgressUpdates does not leave two loops
            // running.
            stopProgressUpdates()
        }

        setSource(url)
        startProgressUpdates()
    }

    fun pause() {
        try {
            if (player != null) {
                if (player!!.isPlaying) {
                    player!!.pause()
                }
            }
        } catch (e: Exception) {
            onError?.invoke(e)
        }
    }

    fun resume() {
        try {
            if (player != null && isPrepared) {
                if (!player!!.isPlaying) {
                    // On a prepared MediaPlayer, setting PlaybackParams with a non-zero speed
                    // starts playback, so this resumes at the stored speed.
                    player!!.playbackParams = player!!.playbackParams.setSpeed(speed)
                }
            }
        } catch (e: Exception) {
            onError?.invoke(e)
        }
    }

    fun release() {
        try {
            if (player != null) {
                // stop is only allowed once prepared. If one of these calls throws, the rest are
                // skipped. The finally block still stops polling and clears state.
                if (isPrepared) player!!.stop()
                player!!.reset()
                player!!.release()
                player = null
            }
        } catch (e: Exception) {
            onError?.invoke(e)
        } finally {
            stopProgressUpdates()
            lastPosition = 0
            isPrepared = false
            speed = 1.0f
        }
    }

    fun seekTo(timeMilliseconds: Long) {
        try {
            if (isPrepared) {
                // MediaPlayer.seekTo takes milliseconds as an Int, so the Long is narrowed.
                player?.seekTo(timeMilliseconds.toInt())
            }
        } catch (e: Exception) {
            onError?.invoke(e)
        }
    }

    /**
     * PlaybackParams needs API level 23 (M).
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun setSpeed(value: Double) {
        val playbackSpeed = value.toFloat()
        try {
            // The speed is stored even when paused, but it is applied only while playing, because
            // setting it on a paused player would start playback.
            speed = playbackSpeed
            if (player != null) {
                if (player!!.isPlaying) {
                    player!!.playbackParams = player!!.playbackParams.setSpeed(playbackSpeed)
                }
            }
        } catch (e: Exception) {
            onError?.invoke(e)
        }
    }

    fun getSpeed(): Float {
        return speed
    }

    private fun createPlayer() {
        val mediaPlayer = MediaPlayer()
        // Duration is reported in milliseconds once preparation finishes.
        mediaPlayer.setOnPreparedListener {
            isPrepared = true
            if (onPrepared != null) {
                onPrepared.invoke(mediaPlayer.duration.toLong())
            }
        }
        // At the end the player is paused and rewound, so the next resume plays from the start.
        mediaPlayer.setOnCompletionListener {
            if (player != null) {
                player!!.pause()
                player!!.seekTo(0)
            }
            if (onComplete != null) {
                onComplete.invoke()
            }
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            if (onError != null) {
                onError.invoke(Exception("Failed to load audio with error code: $what, extra code: $extra"))
            }
            // Returning false marks the error unhandled, so MediaPlayer then also calls the
            // completion listener.
            false
        }
        player = mediaPlayer
    }

    private fun setSource(url: String) {
        try {
            if (player != null) {
                player!!.setDataSource(url)
                // Runs only if setDataSource succeeded; a failure in either call goes to onError
                // and preparation never starts.
                player!!.prepareAsync()
            }
        } catch (e: Exception) {
            if (onError != null) {
                onError.invoke(e)
            }
        }
    }

    private fun startProgressUpdates() {
        // Handler() binds to the calling thread's Looper, so play needs a Looper thread, and every
        // tick runs on that thread.
        handler = Handler()
        progressUpdater = Runnable {
            if (player == null) {
                return@Runnable
            }
            val position = player!!.currentPosition.toLong()

            // Second end-of-track check that does the same pause, rewind and onComplete when the
            // position reaches the duration while still playing.
            if (isPrepared && position >= player!!.duration && player!!.isPlaying) {
                player!!.pause()
                player!!.seekTo(0) // Reset it to begin
                if (onComplete != null) {
                    onComplete.invoke()
                }
            } else if (position != lastPosition) {
                if (onProgress != null) {
                    onProgress.invoke(position)
                }
                lastPosition = position
            }

            // stopProgressUpdates nulls this and removes pending posts, which ends the
            // self-rescheduling chain.
            if (progressUpdater != null) {
                handler?.postDelayed(progressUpdater!!, TimeUnit.SECONDS.toMillis(1))
            }
        }
        handler?.postDelayed(progressUpdater!!, TimeUnit.SECONDS.toMillis(1))
    }

    private fun stopProgressUpdates() {
        if (progressUpdater != null) {
            handler?.removeCallbacks(progressUpdater!!)
        }
        handler = null
        progressUpdater = null
    }
}
