/*
 * Builds the view for a banner ad. showBannerAd reads "ad" from adData and wraps an ImageAd or a
 * VideoAd in a new AdContainerView for the app to place. The size is the given dp, or else the ad
 * element's own width and height. Any other value, a missing key or a null map gives null after
 * reportNoAd has told the error callback.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.AdContainerView
import com.ai.osmos.ads.views.reportNoAd
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.ui.ViewUtils.dpToPx
import java.lang.ref.WeakReference

/**
 * Because sdkErrorCallback is held weakly, the default for errorCallback is read anew on each call
 * and can be null by then.
 */
class BannerAdViewManager(
    private val config: Config,
    private val sdkErrorCallback: WeakReference<ErrorCallback>?
) {

    /**
     * Builds the view of a banner ad for the app to add to its layout.
     *
     * @param adData the map from AdRenderer.fetchBannerAdsWithAu; "ad" holds an ImageAd or a VideoAd
     * @param width width in dp; the ad element's width when null
     * @param height height in dp; the ad element's height when null
     * @return the banner view, or null when adData holds no banner ad
     */
    fun showBannerAd(
        context: Context,
        adData: Map<String, Any>?,
        cliUbid: String,
        width: Int? = null,
        height: Int? = null,
        adClickListener: ((Map<String, Any>) -> Unit)? = null,
        errorCallback: ErrorCallback? = sdkErrorCallback?.get()
    ): View? {
        val view = AdContainerView(context, config, errorCallback)
        // Example: a null width and an ImageAd element 320 wide give dpToPx(context, 320) pixels.
        // The video branch passes width and height to createVideoView as they are.
        when (val ad = adData?.get("ad")) {
            is ImageAd -> view.addView(
                view.imageView(ad, cliUbid, false, adClickListener),
                dpToPx(context, width ?: ad.elements.width),
                dpToPx(context, height ?: ad.elements.height)
            )
            is VideoAd -> view.addView(
                view.videoLoader.createVideoView(
                    context, ad, false, width ?: ad.elements.width, height ?: ad.elements.height, cliUbid, adClickListener
                )
            )
            else -> return reportNoAd(errorCallback)
        }
        return view
    }
}
