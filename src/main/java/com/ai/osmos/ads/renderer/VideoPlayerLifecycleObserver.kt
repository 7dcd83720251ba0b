/*
 * Drives an ExoPlayer from a Lifecycle: resume plays the video, pause and stop pause it, and
 * destroy unregisters the observer and releases the player. Every player call goes through
 * control, which turns an IllegalStateException into an UNKNOWN error on the callback so that it
 * never escapes the lifecycle dispatch. detach lets the owner cut this link when other code has
 * released the player.
 */
package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError

/**
 * Ties a video ad's player to its screen: paused while the screen is paused or stopped, playing
 * again on resume, released when the screen is destroyed.
 */
class VideoPlayerLifecycleObserver(
    private val exoPlayer: ExoPlayer,
    private var errorCallback: ErrorCallback?,
    private val lifecycle: Lifecycle
) : DefaultLifecycleObserver {

    override fun onResume(owner: LifecycleOwner) = control("resume") { exoPlayer.play() }

    override fun onPause(owner: LifecycleOwner) = control("pause") { exoPlayer.pause() }

    override fun onStop(owner: LifecycleOwner) = control("pause") { exoPlayer.pause() }

    override fun onDestroy(owner: LifecycleOwner) {
        // The observer is removed before the release, so no later event reaches a released player.
        owner.lifecycle.removeObserver(this)
        control("release") { exoPlayer.release() }
    }

    fun clearErrorCallback() {
        errorCallback = null
    }

    /**
     * Stops following the screen once the player has been released elsewhere.
     */
    fun detach() {
        clearErrorCallback()
        lifecycle.removeObserver(this)
    }

    /**
     * Only IllegalStateException is caught, and once the callback is cleared the failure is
     * dropped. Example: action "release" gives "Cannot release video player: " followed by the
     * exception's message.
     */
    private fun control(action: String, block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalStateException) {
            val handler = ExceptionHandler(OsmosError.UNKNOWN, "Cannot $action video player: ${e.message}", e)
            errorCallback?.onError(handler.errorCode, handler.errorMessage, handler)
        }
    }
}
