/*
 * Loads an ImageAd's image into an ImageView and then binds tracking to that view. loadImage
 * starts the work on Dispatchers.IO in the scope it was given, so cancelling that scope stops
 * pending loads. loaderApplyBitmap and imageLoaderApplyGifDrawable are the entry points for a
 * decoded bitmap or a GIF drawable. Both set the image and then call bindImageAd, which adds a
 * click handler and a one-shot impression listener. Both of those report through the loader's
 * internal tracking methods to the shared AdTrackerInterface. Errors go to the callback given to
 * setErrorCallback and are dropped while none is set.
 */
package com.ai.osmos.ads.renderer.loaders

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.isVisibleInScreen
import com.ai.osmos.utils.ui.toMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A loader that downloads image ads (bitmaps and animated GIFs) into an ImageView and wires the
 * view's click and impression tracking.
 */
class ImageLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTrackerInterface
) {
    /**
     * The callback is read only when an error is reported, so a callback set after loadImage still
     * receives that load's errors.
     */
    private var errorCallback: ErrorCallback? = null

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /**
     * Loads the ad's image off the main thread and shows it in [imageView].
     *
     * @param isCarouselAd true for a carousel card, which fills its card instead of fitting in it
     */
    fun loadImage(
        imageAd: ImageAd,
        imageView: ImageView,
        cliUbid: String?,
        isCarouselAd: Boolean? = false,
        adClickListener: (Map<String, Any>) -> Unit = {}
    ) {
        // The load belongs to coroutineScope; it receives this loader along with the view and the
        // ad.
        coroutineScope.launch(Dispatchers.IO) {
            imageLoaderLoadImage(imageAd.elements.value, this@ImageLoader, imageView, imageAd, cliUbid, isCarouselAd, adClickListener)
        }
    }

    /** Reports an error with the given message and type to the error callback. */
    internal fun errorLog(message: String, errorType: OsmosError, throwable: Throwable? = null) {
        val handler = ExceptionHandler(errorType, message, throwable)
        errorCallback?.onError(handler.errorCode, handler.errorMessage, handler)
    }

    internal fun trackAdClick(uclid: String, cliUbid: String) {
        adTracker.trackAdClick(uclid, cliUbid)
    }

    internal fun trackImpression(uclid: String, cliUbid: String) {
        adTracker.trackImpression(uclid, cliUbid)
    }
}

/**
 * Shows a decoded bitmap; a null bitmap (data that could not be decoded) is reported instead.
 */
internal fun loaderApplyBitmap(
    imageView: ImageView,
    bitmap: Bitmap?,
    loader: ImageLoader,
    imageAd: ImageAd,
    cliUbid: String?,
    isCarouselAd: Boolean?,
    adClickListener: (Map<String, Any>) -> Unit
) {
    if (bitmap == null) {
        // Nothing is shown, and no click or impression listener is bound for this ad.
        loader.errorLog("Image could not be decoded: ${imageAd.elements.value}", OsmosError.UNSUPPORTED_IMAGE_FORMAT)
        return
    }
    imageView.setImageBitmap(bitmap)
    bindImageAd(imageView, loader, imageAd, cliUbid, isCarouselAd, adClickListener)
}

internal fun imageLoaderApplyGifDrawable(
    imageView: ImageView,
    drawable: Drawable,
    loader: ImageLoader,
    imageAd: ImageAd,
    cliUbid: String?,
    isCarouselAd: Boolean?,
    adClickListener: (Map<String, Any>) -> Unit
) {
    imageView.setImageDrawable(drawable)
    bindImageAd(imageView, loader, imageAd, cliUbid, isCarouselAd, adClickListener)
}

/**
 * A click tracks the ad and calls the listener; the impression is tracked once, on the first
 * draw with the view on screen.
 */
private fun bindImageAd(
    imageView: ImageView,
    loader: ImageLoader,
    imageAd: ImageAd,
    cliUbid: String?,
    isCarouselAd: Boolean?,
    adClickListener: (Map<String, Any>) -> Unit
) {
    // The cliUbid passed to loadImage wins; otherwise the ad's own is used, or "" when that is
    // null too. Example: a null argument and an ad cliUbid of "u1" give "u1".
    val userId = cliUbid ?: imageAd.cliUbid.orEmpty()
    // Carousel cards crop to fill their card, and every other ad keeps the whole image inside the
    // view; a null isCarouselAd counts as false.
    imageView.scaleType = if (isCarouselAd == true) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    // Every tap is tracked and reaches the listener, not only the first one.
    imageView.setOnClickListener {
        loader.trackAdClick(imageAd.uclid, userId)
        adClickListener(imageAd.toMap())
    }
    // This runs before each draw until the view is found on screen; draws while the view is off
    // screen change nothing.
    imageView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            if (imageView.isVisibleInScreen()) {
                loader.trackImpression(imageAd.uclid, userId)
                // Removing the listener after the first visible draw limits the impression to one
                // per bindImageAd call.
                imageView.viewTreeObserver.removeOnPreDrawListener(this)
            }
            // Returning true lets every frame draw, so the listener never cancels one.
            return true
        }
    })
}
