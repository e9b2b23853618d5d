/*
 * Gives the four transport icons as compile-time constants, usable wherever a constant is
 * required.
 */
package audio

/**
 * Drawable ids of the notification's icons, taken from the platform so that no art ships with the plug-in.
 */
object MediaIcons {
    const val PLAY = android.R.drawable.ic_media_play
    const val PAUSE = android.R.drawable.ic_media_pause
    const val REWIND = android.R.drawable.ic_media_rew
    const val FAST_FORWARD = android.R.drawable.ic_media_ff
}
