/*
 * Builds a row of independent ads, each its own ImageAd or VideoAd. It reads a list under "ad",
 * keeps only the MultiAd items, and turns each one into a view sized from settings or from its own
 * element. All the views share one AdContainerView, and so one tracker, one scope and one error
 * callback. The view returned is that container, holding one scrollable row.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.AdContainerView
import com.ai.osmos.ads.views.reportNoAd
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.ui.ViewUtils.dpToPx
import java.lang.ref.WeakReference

/**
 * sdkErrorCallback is held weakly and read only when settings give no callback.
 */
class MultiAdCarouselViewManager(
    private val config: Config,
    private val sdkErrorCallback: WeakReference<ErrorCallback>?
) {

    /**
     * Builds several ads side by side, each an image or a video, for the app to add to its layout.
     *
     * @param adData the map from AdRenderer.fetchMultiAdCarouselWithAu; "ad" holds a list of MultiAd
     * @param settings each ad's size in dp (else the ad element's), attributes and error callback
     * @return the carousel view, or null when adData holds no ads
     */
    fun showMultiAdCarousel(
        context: Context,
        adData: Map<String, Any>?,
        cliUbid: String,
        settings: MultiAdCarouselSettings = MultiAdCarouselSettings(),
        adClickListener: ((Map<String, Any>) -> Unit)? = null
    ): View? {
        // The SDK's error callback stands in when the settings give none.
        val errorCallback = settings.errorCallback ?: sdkErrorCallback?.get()
        // Items that are not MultiAd are dropped silently. Example: [MultiAd, "x", MultiAd] gives
        // two ads, while a list with none left, a missing key or a non-list value gives null on
        // the next line.
        val ads = (adData?.get("ad") as? List<*>)?.filterIsInstance<MultiAd>()
        if (ads.isNullOrEmpty()) return reportNoAd(errorCallback)
        // settings.attrs goes to the FrameLayout constructor of the container.
        val view = AdContainerView(context, config, errorCallback, settings.attrs)

        view.addRow(ads.map { ad ->
            val width = settings.width ?: ad.elements.width
            val height = settings.height ?: ad.elements.height
            // Only a type that reads VIDEO in any case becomes a video; anything else is loaded as
            // an image.
            val adView = if (AdType.fromString(ad.elements.type) == AdType.VIDEO) {
                val videoAd = VideoAd(
                    ad.clientId, ad.au, ad.rank, ad.clickTrackingUrl, ad.impressionTrackingUrl, ad.uclid, ad.crt,
                    ad.elements, ad.adMetadata, ad.cliUbid
                )
                // Unlike carousel cards, these videos keep their whole element, with its own
                // destinationUrl, and receive the click listener through createVideoView.
                view.videoLoader.createVideoView(context, videoAd, false, width, height, cliUbid, adClickListener)
            } else {
                val imageAd = ImageAd(
                    ad.clientId, ad.au, ad.rank, ad.clickTrackingUrl, ad.impressionTrackingUrl, ad.uclid, ad.crt,
                    ad.elements, ad.adMetadata, ad.cliUbid
                )
                view.imageView(imageAd, cliUbid, false, adClickListener)
            }
            // The same width and height in dp are converted to pixels to size the view inside the
            // row.
            adView to (dpToPx(context, width) to dpToPx(context, height))
        })
        return view
    }
}
