/*
 * A FrameLayout that every ad view manager uses as the root of its ad. It owns one MainScope, one
 * AdTracker, and an image loader and a video loader that share that scope and tracker and report
 * to the same error callback. Managers build children through imageView, videoLoader and addRow.
 * When the container leaves the window, it releases every player and cancels the scope, which
 * stops loads still running. reportNoAd is the shared exit for managers whose adData holds no
 * usable ad.
 */
package com.ai.osmos.ads.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.renderer.loaders.VideoLoader
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.tracking.tracker.AdTracker
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * The frame of every ad view. It owns the view's tracker and loaders, and when it leaves the
 * window it releases its players and cancels its loads.
 */
internal class AdContainerView(
    context: Context,
    config: Config,
    errorCallback: ErrorCallback?,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * This is the main-thread scope for every load started through this container. It is cancelled
     * in onDetachedFromWindow, and a cancelled scope starts no new loads.
     */
    private val scope = MainScope()
    val tracker = AdTracker(context, config)
    val imageLoader = ImageLoader(scope, tracker).apply { setErrorCallback(errorCallback) }
    val videoLoader = VideoLoader(scope, tracker).apply { setErrorCallback(errorCallback) }

    fun imageView(
        imageAd: ImageAd,
        cliUbid: String,
        isCarouselAd: Boolean,
        adClickListener: ((Map<String, Any>) -> Unit)?
    ): ImageView {
        // The view is returned empty and at once, and the image appears when the load finishes. A
        // null listener becomes a no-op lambda, so clicks are still tracked.
        return ImageView(context).also { view ->
            imageLoader.loadImage(imageAd, view, cliUbid, isCarouselAd) { adClickListener?.invoke(it) }
        }
    }

    /**
     * A row of ads side by side, scrolling sideways when wider than the view.
     */
    fun addRow(items: List<Pair<View, Pair<Int, Int>>>) {
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Each item pairs a view with its width and height in pixels, which become its
        // LinearLayout params.
        items.forEach { (view, size) -> row.addView(view, LinearLayout.LayoutParams(size.first, size.second)) }
        // Wrapping the row in a HorizontalScrollView lets it be wider than the container.
        addView(HorizontalScrollView(context).apply { addView(row) })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching is the one cleanup point for every manager: the players and the pending loads
        // are let go here.
        videoLoader.safeReleaseAllPlayers()
        scope.cancel()
    }
}

/**
 * Tells the app that the map it passed holds no ad that this view can show.
 */
internal fun reportNoAd(errorCallback: ErrorCallback?): Nothing? {
    val error = ExceptionHandler(OsmosError.NO_AD_AVAILABLE)
    errorCallback?.onError(error.errorCode, error.errorMessage, error)
    // The Nothing? return type lets managers write return reportNoAd(...) inside a function that
    // returns View?; with a null callback, the error goes nowhere.
    return null
}
