package com.ai.osmos.ads.renderer.loaders

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.ViewUtils.createStyledButton
import com.ai.osmos.utils.ui.ViewUtils.dpToPx
import com.ai.osmos.utils.ui.isVisibleInScreen
import com.ai.osmos.utils.ui.toMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A loader that handles the creation and lifecycle management of video ad views within the SDK.
 *
 * Responsibilities:
 * - Create video (and PIP) views from a `VideoAd` model.
 * - Manage ExoPlayer instances: initialization, attach to views, release.
 * - Synchronize UI state: mute/unmute, control visibility, playback state notification handling.
 * - Bind analytics progress events based on playback progression.
 * - Tie player/view lifecycle to screen visibility (auto-pause/resume, volume normalization).
 * - Clean up all player and cached state resources.
 */
class VideoLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTrackerInterface
) {
    private var errorCallback: ErrorCallback? = null

    /** Reports an error with the given message and type to the error callback. */

    private fun errorLog(message: String, errorType: OsmosError, throwable: Throwable? = null) {
        val handler = ExceptionHandler(errorType, message, throwable)
        // Nothing is reported when no callback is set.
        errorCallback?.onError(handler.errorCode, handler.errorMessage, handler)
    }

    // Removes all cached state for a player and detaches its lifecycle observer.

    private fun cleanupPlayerState(exoPlayer: ExoPlayer) {
        muteStateMap.remove(exoPlayer)
        visibilityStateMap.remove(exoPlayer)
        wasPlayingStateMap.remove(exoPlayer)
        // The observer is dropped from the map and from the screen's lifecycle, so it stops
        // reporting errors and no longer acts on the released player.
        lifecycleObserverMap.remove(exoPlayer)?.detach()
    }

    // Applies unified default settings to a created PlayerView.

    private fun buildPlayerView(context: Context, widthPx: Int, heightPx: Int): PlayerView {
        return PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER)
            // There are no built-in playback controls. Taps go to the click listener set in
            // addListeners.
            useController = false
        }
    }

    // Wraps the player view inside a container (optionally attaching a mute button overlay).

    private fun buildContainer(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        playerView: PlayerView,
        muteButton: View? = null
    ): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
            addView(
                playerView,
                FrameLayout.LayoutParams(widthPx, heightPx).apply {
                    gravity = Gravity.CENTER
                }
            )
            muteButton?.let {
                // The overlay size and margin are raw pixels, not converted from dp.
                addView(it, FrameLayout.LayoutParams(90, 90).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    bottomMargin = 26
                })
            }
        }
    }

    // Prepares an ExoPlayer instance with the ad's video URL and attaches it to the view on the main thread.

    private fun loadVideoUsingUrl(
        context: Context,
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer,
        muteButton: ImageButton? = null

    ) {
        val job = coroutineScope.launch(Dispatchers.IO) {
            try {
                val videoUrl = videoAd.elements.value

                // All player calls stay on the main thread, because ExoPlayer must be used from
                // the thread of its application looper. Only reading the URL happens on IO.
                withContext(Dispatchers.Main) {
                    val mediaItem = MediaItem.Builder()
                        .setUri(videoUrl)
                        .build()
                    exoPlayer.setMediaItem(mediaItem)
                    exoPlayer.prepare()

                    exoPlayer.addListener(
                        createPlayerListener(videoAd, cliUbid, playerView, exoPlayer, muteButton)
                    )

                    // Every create method seeds this map with true before calling here, so ads
                    // start muted. The false default applies only to a player whose state has
                    // already been removed.
                    val isMuted = muteStateMap.getOrElse(exoPlayer) { false }
                    val initialVolume = if (isMuted) 0f else 1f
                    try {
                        exoPlayer.volume = initialVolume
                    } catch (e: IllegalStateException) {
                        errorLog("Cannot set initial volume on released player: ${e.message}",
                            OsmosError.UNKNOWN, e)
                    }
                    // The player is registered before it is attached, so releasePlayer and
                    // playExclusive can find it from this point on.
                    playerMap[playerView] = exoPlayer
                    playerView.player = exoPlayer
                    exoPlayer.playWhenReady = true

                    // Only a context that is a LifecycleOwner gets an observer. Otherwise pausing
                    // and resuming rely on the scroll visibility checks alone.
                    if (context is LifecycleOwner) {
                        val observer = VideoPlayerLifecycleObserver(exoPlayer, errorCallback, context.lifecycle)
                        context.lifecycle.addObserver(observer)
                        lifecycleObserverMap[exoPlayer] = observer
                    }


                }
            } catch (e: Exception) {
                errorLog("Error loading video: ${e.message}", OsmosError.UNKNOWN, e)
            }
        }

        // The load job is stored under the view so the release methods can cancel it if the view
        // is torn down before the main-thread block runs. Once playback is ready, the progress job
        // replaces this entry.
        progressJobMap[playerView] = job
    }

    // Checks the view's visibility on every scroll in the window's tree, not only this view's. The
    // visibility check decides whether anything changes. The window holds the listener only while
    // the view is attached, so a detached or released view is not kept by the window's observer.

    private fun addScrollListener(playerView: PlayerView, exoPlayer: ExoPlayer) {
        val scrollListener = ViewTreeObserver.OnScrollChangedListener {
            checkVisibilityAndHandlePlayback(playerView, exoPlayer)
        }
        playerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnScrollChangedListener(scrollListener)
            override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        })
    }

    // Attaches click, scroll, and first pre-draw view load (impression) listeners to a video view.

    private fun addListeners(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        adClickListener: ((Map<String, Any>) -> Unit)?,
        exoPlayer: ExoPlayer
    ) {
        playerView.setOnClickListener {
            trackAdClick(videoAd.uclid, cliUbid)
            adClickListener?.invoke(videoAd.toMap())
        }

        addScrollListener(playerView, exoPlayer)

        playerView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Impression and view-load callbacks fire once, on the first pre-draw with the
                    // view on screen. The listener then removes itself. Returning true never
                    // cancels the draw.
                    if (playerView.isVisibleInScreen()) {
                        onViewLoad?.invoke(videoAd.toMap(), cliUbid)
                        trackImpression(videoAd.uclid, cliUbid)
                        playerView.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            }
        )
    }

    // Builds a Player.Listener reacting to state transitions:
    // - Ready: show mute button and start progress tracking
    // - Ended: emit final progress if visible and loop back to the start
    // - Errors: map codes to user-friendly messages and callback

    private fun createPlayerListener(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer,
        muteButton: ImageButton? = null
    ): Player.Listener {
        return object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        Log.d("VideoProgress","Progress: Start")
                        muteButton?.visibility = View.VISIBLE
                        trackVideoProgressWithEvent(videoAd, cliUbid, playerView, exoPlayer)
                    }
                    Player.STATE_BUFFERING -> {
                        // Buffering state - player is loading data but cannot play immediately
                        // This is normal during seeking, network delays, or initial loading
                    }
                    Player.STATE_ENDED -> {
                        if (playerView.isVisibleInScreen()) {
                            val currentPosition = exoPlayer.currentPosition
                            val totalDuration = exoPlayer.duration
                            Log.d("VideoProgress","Progress: End " )
                            fireVideoProgressEvent(videoAd.uclid, cliUbid, currentPosition, totalDuration)
                        }
                        // Reset to beginning for looping (URL case)
                        exoPlayer.seekTo(0L)
                        exoPlayer.playWhenReady = true
                    }
                    Player.STATE_IDLE -> {
                        // Player is idle - this is normal before playback starts
                        // No action needed for idle state
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                val errorMessage = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Network connection failed while loading video"
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Network connection timeout while loading video"
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "Video file is corrupted or malformed"
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "Video manifest is corrupted or malformed"
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "Video decoder initialization failed"
                    PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "Audio track initialization failed"
                    PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "DRM system error"
                    else -> "Video playback error: ${error.message}"
                }

                // Only network and container or manifest parsing codes get a specific error type.
                // Decoder, audio and DRM failures get a specific message but UNKNOWN.
                val errorType = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> OsmosError.NETWORK_FAILURE

                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> OsmosError.UNSUPPORTED_VIDEO_FORMAT

                    else -> OsmosError.UNKNOWN
                }

                errorLog(errorMessage, errorType, error)
            }
        }
    }

    // Starts a coroutine that periodically fires progress events based on configurable interval seconds.
    private fun trackVideoProgressWithEvent(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer
    ) {
        val job = coroutineScope.launch(Dispatchers.Main) {
            val interval =
                videoAd.elements.videoProgressSec ?: Constants.VIDEO_PROGRESS_SEC_DEFAULT
            // Starting one interval below zero makes the first check pass at second 0. With
            // interval 3 the events fire at 0, then at the first polled second of at least 3, and
            // the counter rebases on that second each time. If a check lands on 4, the next event
            // waits for 7. An interval of 0 fires on every one-second check.
            var lastTrackedProgress = -interval

            while (true) {
                if (exoPlayer.isPlaying && playerView.isVisibleInScreen()) {
                    val currentMs = exoPlayer.currentPosition
                    // Integer division floors the position, so 2999 ms counts as second 2.
                    val currentSec = (currentMs / 1000).toInt()

                    if (currentSec >= lastTrackedProgress + interval) {
                        val totalMs = exoPlayer.duration
                        fireVideoProgressEvent(videoAd.uclid, cliUbid, currentMs, totalMs)
                        lastTrackedProgress = currentSec
                    }
                }
                // The loop has no exit condition. This suspending delay is where cancel() stops
                // it, either from the replacement here or from the release methods.
                delay(1000) // Check every second
            }
        }
        // STATE_READY can be reached many times, for example after rebuffering or the loop seek.
        // The previous job for this view is cancelled first, so each view has at most one progress
        // loop. Each restart resets the counter, so an event fires at once if the player is
        // playing and visible.
        progressJobMap.remove(playerView)?.cancel()
        progressJobMap[playerView] = job
    }

    // Emits a video progress analytics action with current & total durations in whole seconds.
    private fun fireVideoProgressEvent(
        uclid: String,
        cliUbid: String,
        currentPosition: Long,
        totalDuration: Long
    ) {
        // The division happens on Long values before the conversion, so 7450 ms becomes 7.0 rather
        // than 7.45.
        trackVideoProgress(
            uclid,
            cliUbid,
            (currentPosition / 1000).toFloat(),
            (totalDuration / 1000).toFloat()
        )
    }

    // Toggles mute state: updates the icon, then tracks the matching VideoActionType with the current position.

    private fun toggleMute(
        button: ImageButton,
        videoAd: VideoAd,
        cliUbid: String,
        exoPlayer: ExoPlayer,
    ) {
        // The map holds the state before the toggle. A muted player therefore produces UNMUTE,
        // volume 1 and the "unmute" icon, so the icon name always matches the new state.
        val isCurrentlyMuted = muteStateMap.getOrElse(exoPlayer) { false }
        muteStateMap[exoPlayer] = !isCurrentlyMuted

        val action = if (isCurrentlyMuted) VideoActionType.UNMUTE else VideoActionType.MUTE
        val newVolume = if (isCurrentlyMuted) 1f else 0f

        exoPlayer.volume = newVolume
        button.setImageResource(getDrawableResource(button.context, if (isCurrentlyMuted) "unmute" else "mute"))

        val currentPositionMs = exoPlayer.currentPosition
        // The position is reported in whole seconds, so 7450 ms is reported as 7.0.
        trackVideoAction(videoAd.uclid, cliUbid, action, (currentPositionMs / 1000).toFloat()
        )
    }

    // Core visibility orchestration logic: on scroll, decides whether to pause/play and adjust mute volume.

    private fun checkVisibilityAndHandlePlayback(playerView: PlayerView, exoPlayer: ExoPlayer) {
        val locationArr = IntArray(2)

        playerView.getLocationOnScreen(locationArr)
        val deviceHeight = Resources.getSystem().displayMetrics.heightPixels
        val viewTop = locationArr[1]
        val viewBottom = viewTop + playerView.height
        // Only the vertical axis is checked, and any partial overlap counts as visible. With a
        // height of 2000, a view at top 1950 and height 300 is visible. A view at top -400 and
        // height 300 (bottom -100) is not.
        val isVisible = viewTop < deviceHeight && viewBottom > 0

        synchronized(stateLock) {
            val wasVisible = visibilityStateMap.getOrElse(exoPlayer) { false }
            val wasPlayingState = wasPlayingStateMap.getOrElse(exoPlayer) { false }

            // Action is taken only when visibility changes. Because visibility starts as false,
            // the first scroll with the view on screen counts as becoming visible.
            if (isVisible && !wasVisible) {
                visibilityStateMap[exoPlayer] = true

                // The player resumes only when this logic recorded it as playing before it left
                // the screen. The stored mute state is reapplied before play().
                if (wasPlayingState) {
                    val isMuted = muteStateMap.getOrElse(exoPlayer) { false }
                    val volume = if (isMuted) 0f else 1f

                    try {
                        exoPlayer.volume = volume
                        exoPlayer.play()
                    } catch (e: IllegalStateException) {
                        errorLog("Cannot control released player on visible: ${e.message}", OsmosError.UNKNOWN, e)
                        // When the player is already released, its per-player state is dropped, so
                        // later checks fall back to the defaults.
                        cleanupPlayerState(exoPlayer)
                    }
                } else if (exoPlayer.playWhenReady && !exoPlayer.isPlaying) {
                    val isMuted = muteStateMap.getOrElse(exoPlayer) { false }
                    val volume = if (isMuted) 0f else 1f

                    try {
                        exoPlayer.volume = volume
                        wasPlayingStateMap[exoPlayer] = true
                    } catch (e: IllegalStateException) {
                        errorLog("Cannot set volume on released player: ${e.message}", OsmosError.UNKNOWN, e)
                        cleanupPlayerState(exoPlayer)
                    }
                }

            } else if (!isVisible && wasVisible) {
                visibilityStateMap[exoPlayer] = false

                // The player pauses only if it is actually playing. A player that was already
                // paused keeps its previous flag.
                if (exoPlayer.isPlaying) {
                    try {
                        exoPlayer.pause()
                        wasPlayingStateMap[exoPlayer] = true
                    } catch (e: IllegalStateException) {
                        errorLog("Cannot pause released player: ${e.message}", OsmosError.UNKNOWN, e)
                        cleanupPlayerState(exoPlayer)
                    }
                }
            }
        }
    }

    private var onViewLoad: ((Map<String, Any>, String) -> Unit)? = null
    private var isViewVisible = false // 뷰 가시성 상태 추적
    private var wasPlaying = false
    private val muteStateMap = ConcurrentHashMap<ExoPlayer, Boolean>()
    private val visibilityStateMap = ConcurrentHashMap<ExoPlayer, Boolean>() // exoPlayer별 화면 밖 상태 추적
    private val wasPlayingStateMap = ConcurrentHashMap<ExoPlayer, Boolean>() // exoPlayer별 이전 재생 상태 저장
    private val progressJobMap = ConcurrentHashMap<PlayerView, Job>()
    private val playerMap = ConcurrentHashMap<PlayerView, ExoPlayer>()
    private val lifecycleObserverMap = ConcurrentHashMap<ExoPlayer, VideoPlayerLifecycleObserver>()
    private val stateLock = Any() // 동기화를 위한 락 객체
    private val playerLock = Any() // Player 작업 동기화를 위한 락 객체
    private val isReleased = AtomicBoolean(false) // 중복 해제 방지를 위한 플래그

    private fun clearViewLoadListener() {
        onViewLoad = null
    }

    private fun clearAllCallbacks() {
        onViewLoad = null
        errorCallback = null
    }

    /**
     * Releases all player resources and clears all cached state.
     */
    private fun releaseAllPlayers() {
        try {

            try {
                // Load and progress jobs are cancelled before any player is released, so no loop
                // touches a released player.
                progressJobMap.values.forEach { it.cancel() }
                progressJobMap.clear()
            } catch (e: IllegalStateException) {
                progressJobMap.clear()
            } catch (e: Exception) {
                progressJobMap.clear()
            }

            clearViewLoadListener()

            try {
                // All views are detached from their players first. The loop below then stops and
                // releases each player.
                playerMap.keys.forEach { playerView ->
                    try {
                        playerView.player = null
                    } catch (e: IllegalStateException) {
                        errorLog("Handler thread is dead, skipping playerView.player = null: ${e.message}", OsmosError.UNKNOWN, e)
                    } catch (e: Exception) {
                        errorLog("Error setting playerView.player = null: ${e.message}", OsmosError.UNKNOWN, e)
                    }
                }
            } catch (e: IllegalStateException) {
                errorLog("Handler thread is dead, skipping all playerView operations: ${e.message}", OsmosError.UNKNOWN, e)
            } catch (e: Exception) {
                errorLog("Error iterating playerMap: ${e.message}", OsmosError.UNKNOWN, e)
            }

            playerMap.toMap().forEach { (playerView, exoPlayer) ->
                try {
                    playerView.player = null

                    exoPlayer.playWhenReady = false
                    exoPlayer.stop()
                    exoPlayer.clearVideoSurface()

                    exoPlayer.release()

                } catch (e: Exception) {
                    errorLog("Error releasing individual player: ${e.message}", OsmosError.UNKNOWN, e)
                }
            }

            playerMap.clear()
            muteStateMap.clear()
            visibilityStateMap.clear()
            wasPlayingStateMap.clear()


            // The observers leave their screens' lifecycles, so they stop reporting into this
            // loader's error callback and no longer act on the released players.
            lifecycleObserverMap.values.forEach { it.detach() }
            lifecycleObserverMap.clear()



        } catch (e: Exception) {
            errorLog("Error in releaseAllPlayers: ${e.message}", OsmosError.UNKNOWN, e)
        }
    }

    private fun trackImpression(uclid: String, cliUbid: String) {
        adTracker.trackImpression(uclid, cliUbid)

    }

    private fun trackAdClick(uclid: String, cliUbid: String) {
        adTracker.trackAdClick(uclid, cliUbid)

    }

    private fun trackVideoProgress(
        uclid: String,
        cliUbid: String,
        videoViewSec: Float,
        videoDurationSec: Float
    ) {
        adTracker.videoProgressEvent(uclid, cliUbid, videoViewSec, videoDurationSec)

    }

    private fun trackVideoAction(
        uclid: String,
        cliUbid: String,
        actionType: VideoActionType,
        videoViewSec: Float
    ) {
        adTracker.videoActionClick(uclid, cliUbid, actionType, videoViewSec)
    }

    /**
     * getIdentifier returns 0 when no drawable has this name.
     */
    private fun getDrawableResource(context: Context, fileName: String): Int {
        return context.resources.getIdentifier(fileName, "drawable", context.packageName)
    }

    /**
     * Sets a listener for view loading events.
     *
     * @param listener callback that receives ad data and the client identifier.
     */
    fun setViewLoadListener(listener: (Map<String, Any>, String) -> Unit) {
        onViewLoad = { adData, cliUbid -> listener(adData, cliUbid) }
    }

    /**
     * Sets an error callback for handling player errors.
     *
     * @param callback ErrorCallback to handle player errors.
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /**
     * Clears the error callback.
     */
    fun clearErrorCallback() {
        errorCallback = null
    }

    /**
     * Creates a FrameLayout containing a standard video ad view (URL source).
     *
     * @param context Android context
     * @param videoAd ad metadata
     * @param isClamped if true values passed are already px
     * @param widthDp width as dp or px depending on isClamped
     * @param heightDp height as dp or px depending on isClamped
     * @param cliUbid client identifier
     * @param adClickListener optional external click callback
     * @return container view (caller attaches to hierarchy)
     */
    internal fun createVideoView(
        context: Context,
        videoAd: VideoAd,
        isClamped: Boolean,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        adClickListener: ((Map<String, Any>) -> Unit)? = null
    ): FrameLayout {
        // When isClamped is true, the values are used as pixels without conversion.
        val finalWidth = if (isClamped) widthDp else dpToPx(context, widthDp)
        val finalHeight = if (isClamped) heightDp else dpToPx(context, heightDp)


        val exoPlayer = ExoPlayer.Builder(context).build()

        val playerView = buildPlayerView(context, finalWidth, finalHeight)

        // The state is seeded before loadVideoUsingUrl and the icon read it, so the player starts
        // muted with the "mute" icon.
        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false

        val icon = ImageButton(context).apply {
            val isMuted = muteStateMap.getOrElse(exoPlayer) { false }
            setImageResource(getDrawableResource(context, if (isMuted) "mute" else "unmute"))
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }
            layoutParams = FrameLayout.LayoutParams(dpToPx(context, 24), dpToPx(context, 24)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = dpToPx(context, 50)
                marginEnd = dpToPx(context, 16)
                marginStart = dpToPx(context, 16)
            }
            // The button stays hidden until the player reaches STATE_READY.
            visibility = View.GONE
        }

        icon.setOnClickListener {
            toggleMute(icon, videoAd, cliUbid, exoPlayer)
        }

        // 2) 'url' 케이스만 로딩
        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer, icon)
        // 3) 보편 이벤트
        addListeners(videoAd, cliUbid, playerView, adClickListener, exoPlayer)

        return buildContainer(context, finalWidth, finalHeight, playerView, icon)


    }


    internal fun createPIPVideoView(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        adClickListener: ((Map<String, Any>) -> Unit)? = null,
        exoPlayer: ExoPlayer
    ): PlayerView {
            // widthDp and heightDp reach the layout unconverted, so they are used as pixels. The
            // caller supplies the player, and this view has no mute button.
            val playerView = buildPlayerView(context, widthDp, heightDp)

            muteStateMap[exoPlayer] = true
            visibilityStateMap[exoPlayer] = false
            wasPlayingStateMap[exoPlayer] = false

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer, null)
        addListeners(videoAd, cliUbid, playerView, adClickListener, exoPlayer)
        return playerView
    }

    /**
     * Carousel-specific video creation; the mute button starts hidden until playback is ready.
     */
    internal fun createCarouselVideoView(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String
    ): FrameLayout {
        val widthPx = dpToPx(context, widthDp)
        val heightPx = dpToPx(context, heightDp)

        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = buildPlayerView(context, widthPx, heightPx)

        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false // 초기 false
        wasPlayingStateMap[exoPlayer] = false

        // 버튼 생성
        val buttonSize = dpToPx(context, 36)
        val isMuted = muteStateMap.getOrElse(exoPlayer) { false }
        val drawable = getDrawableResource(context, if (isMuted) "mute" else "unmute")
        val iconSize = dpToPx(context, 40)
        lateinit var muteButton: ImageButton // each card's handler toggles its own button
        muteButton = createStyledButton(
            context,
            drawable,
            buttonSize,
            Gravity.BOTTOM or Gravity.RIGHT,
            bottomPadding = dpToPx(context, 10),
            iconSize = iconSize
        ) {
                toggleMute(muteButton, videoAd, cliUbid, exoPlayer)

        }
        // The button stays hidden until STATE_READY makes it visible.
        muteButton.visibility = View.GONE

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer, muteButton)

        // 스크롤 리스너
        addScrollListener(playerView, exoPlayer)
        // 첫 pre-draw 이벤트
        playerView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (playerView.isVisibleInScreen()) {
                        onViewLoad?.invoke(videoAd.toMap(), cliUbid)
                        trackImpression(videoAd.uclid, cliUbid)
                        playerView.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            }
        )

        return buildContainer(context, widthPx, heightPx, playerView, muteButton)
    }

    /**
     * Safely stops and releases a specific ExoPlayer instance.
     *
     * @param playerView the PlayerView that contains the player to stop
     */
    fun safeStopAndReleasePlayer(playerView: PlayerView?) {

        // Once safeReleaseAllPlayers has run, this method returns early for every view.
        if (isReleased.get()) {
            return
        }

        playerView?.let { view ->
            try {
                val player = view.player
                if (player != null) {
                    player.playWhenReady = false
                    player.stop()
                    player.clearVideoSurface()
                }
            } catch (_: IllegalStateException) {

            }
            releasePlayer(view)
        }
    }

    /**
     * Releases a specific player and clears its state.
     *
     * @param playerView the PlayerView to release
     */
    fun releasePlayer(playerView: PlayerView?) {
        playerView?.let { view ->
            try {
                // Cancel any related Job
                progressJobMap.remove(view)?.cancel()

                // playerLock keeps playExclusive from playing or pausing a player while it is
                // being removed. The per-player state is cleared under stateLock so the visibility
                // logic never sees half-removed entries. release() comes last.
                synchronized(playerLock) {
                    // 원자적으로 처리
                    val player = playerMap.remove(view)

                    // The view is detached before the player is released, so it never holds a
                    // released player.
                    view.player = null

                    player?.let { exo ->

                        exo.playWhenReady = false
                        exo.stop()
                        exo.clearVideoSurface()

                        synchronized(stateLock) {
                            cleanupPlayerState(exo)
                        }

                        exo.release()
                    }
                }
            } catch (e: Exception) {
                errorLog("releasePlayer failed: ${e.message}", OsmosError.UNKNOWN, e)
            }
        }
    }

    fun pause(playerView: PlayerView) {
        val player = playerView.player
        // This does nothing when no player is attached to the view.
        player?.pause()
    }

    fun playExclusive(playerView: PlayerView) {
        // The lock keeps releasePlayer from removing entries while the other players are paused
        // and the target is started.
        synchronized(playerLock) {
            // Pause all other players
            playerMap.forEach { (view, player) ->
                if (view != playerView) {
                    try {
                        player.pause()
                    } catch (e: IllegalStateException) {
                        errorLog("Cannot pause released player during exclusive play: ${e.message}", OsmosError.UNKNOWN, e)
                    }
                }
            }

            // Start playing the target player
            try {
                val player = playerMap[playerView]
                player?.play()
            } catch (e: IllegalStateException) {
                errorLog("Cannot play released player during exclusive play: ${e.message}", OsmosError.UNKNOWN, e)
            }
        }
    }

    /**
     * Safely releases all players and clears all state.
     * Handles Handler thread state properly to prevent crashes.
     */
    fun safeReleaseAllPlayers() {
        // compareAndSet lets only the first call proceed. Later calls return immediately.
        if (!isReleased.compareAndSet(false, true)) {
            return // 이미 해제된 경우 중복 실행 방지
        }

        try {
            // 정상적인 해제 시도
            releaseAllPlayers()
        } catch (e: IllegalStateException) {
            // Handler thread가 죽은 경우에도 최소한의 정리는 수행
            errorLog("Handler thread is dead, performing minimal cleanup: ${e.message}", OsmosError.UNKNOWN, e)

            // This fallback only clears the maps and callbacks without calling any player methods.
            try {
                // Handler thread 없이도 수행 가능한 정리 작업들
                synchronized(playerLock) {
                    progressJobMap.clear()
                    playerMap.clear()
                }

                synchronized(stateLock) {
                    muteStateMap.clear()
                    visibilityStateMap.clear()
                    wasPlayingStateMap.clear()
                    lifecycleObserverMap.values.forEach { it.clearErrorCallback() }
                    lifecycleObserverMap.clear()
                }

                clearAllCallbacks()
            } catch (cleanupException: Exception) {
                        errorLog("Error during minimal cleanup: ${cleanupException.message}", OsmosError.UNKNOWN, cleanupException)
            }
        } catch (e: Exception) {
                    errorLog("Error during safe release: ${e.message}", OsmosError.UNKNOWN, e)
        }
    }
}
