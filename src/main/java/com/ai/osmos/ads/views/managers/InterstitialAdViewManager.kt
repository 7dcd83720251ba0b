/*
 * Covers an Activity's content with a black, full-screen AdContainerView that holds an image or
 * video ad and a close button. The button stays hidden for closeButtonSec seconds. Tapping it
 * removes the overlay from android.R.id.content; that detaches the container, which then releases
 * its players and cancels its loads. Any value under "ad" other than an ImageAd or a VideoAd
 * returns null after reportNoAd, and the content view is left unchanged.
 */
package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.ai.osmos.ads.views.AdContainerView
import com.ai.osmos.ads.views.reportNoAd
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.ui.ViewUtils.createStyledButton
import com.ai.osmos.utils.ui.ViewUtils.dpToPx
import java.lang.ref.WeakReference

/**
 * sdkErrorCallback is only the default for errorCallback and is read on each call.
 */
class InterstitialAdViewManager(
    private val config: Config,
    private val sdkErrorCallback: WeakReference<ErrorCallback>?
) {

    /**
     * Shows an ad full screen over the activity's content. Its close button appears after the ad
     * element's closeButtonSec (else [Constants.CLOSE_BUTTON_SEC_DEFAULT]) and removes the ad.
     *
     * @param adData the map from AdRenderer.fetchBannerAdsWithAu; "ad" holds an ImageAd or a VideoAd
     * @return the view shown, or null when adData holds no such ad
     */
    fun showInterstitialAd(
        activity: Activity,
        adData: Map<String, Any>?,
        cliUbid: String,
        adClickListener: ((Map<String, Any>) -> Unit)? = null,
        errorCallback: ErrorCallback? = sdkErrorCallback?.get()
    ): View? {
        // requireNotNull throws IllegalArgumentException when the activity has no content view,
        // before any ad view is built.
        val content = requireNotNull(activity.findViewById<ViewGroup>(android.R.id.content))
        val overlay = AdContainerView(activity, config, errorCallback).apply {
            setBackgroundColor(Color.BLACK)
            // Touches stop here instead of reaching the app below.
            isClickable = true
        }
        // The video is sized to the whole display, in pixels, taken from the activity's resources.
        val metrics = activity.resources.displayMetrics
        // The when gives the element's closeButtonSec, and the elvis after it applies the default
        // only when that is null.
        val closeButtonSec = when (val ad = adData?.get("ad")) {
            is ImageAd -> {
                overlay.addView(overlay.imageView(ad, cliUbid, false, adClickListener), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                ad.elements.closeButtonSec
            }
            is VideoAd -> {
                overlay.addView(
                    overlay.videoLoader.createVideoView(
                        activity, ad, true, metrics.widthPixels, metrics.heightPixels, cliUbid, adClickListener
                    )
                )
                ad.elements.closeButtonSec
            }
            else -> return reportNoAd(errorCallback)
        } ?: Constants.CLOSE_BUTTON_SEC_DEFAULT

        val closeButton = createStyledButton(
            activity,
            android.R.drawable.ic_menu_close_clear_cancel,
            dpToPx(activity, 40),
            Gravity.TOP or Gravity.END
        ) {
            content.removeView(overlay)
        }
        // The button starts hidden and is added last, so it sits above the ad in the FrameLayout.
        closeButton.visibility = View.GONE
        overlay.addView(closeButton)
        // This runs on the main thread after the delay. Example: closeButtonSec 5 gives 5 * 1000L
        // = 5000 ms, and the Long keeps large values from overflowing Int.
        overlay.postDelayed({ closeButton.visibility = View.VISIBLE }, closeButtonSec * 1000L)

        // The overlay is added last and set to MATCH_PARENT, so it draws above every existing
        // child of content.
        content.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return overlay
    }
}
