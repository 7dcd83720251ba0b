/*
 * Builds a carousel ad as one horizontal row of cards in a single AdContainerView. Each
 * CarouselAdElement becomes an ImageAd or a VideoAd that copies the carousel's ids, tracking URLs
 * and metadata but takes the card's media and destinationUrl, so tracking and click maps describe
 * that card. All cards share one size and use the container's tracker and loaders.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.AdContainerView
import com.ai.osmos.ads.views.reportNoAd
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.ui.ViewUtils.dpToPx
import com.ai.osmos.utils.ui.toMap
import java.lang.ref.WeakReference

/**
 * sdkErrorCallback is only the default for errorCallback and is read each time showCarouselAd is
 * called.
 */
class CarouselAdViewManager(
    private val config: Config,
    private val sdkErrorCallback: WeakReference<ErrorCallback>?
) {

    /**
     * Builds a carousel ad's cards side by side, for the app to add to its layout. A card's click
     * reaches [adClickListener] with the card's own destination URL.
     *
     * @param adData the map from AdRenderer.fetchCarouselAdWithAu; "ad" holds a CarouselAd
     * @param width card width in dp, else [Constants.CAROUSEL_AD_WIDTH]
     * @param height card height in dp, else [Constants.CAROUSEL_AD_HEIGHT]
     * @return the carousel view, or null when adData holds no carousel ad
     */
    fun showCarouselAd(
        context: Context,
        adData: Map<String, Any>?,
        cliUbid: String,
        width: Int? = null,
        height: Int? = null,
        adClickListener: ((Map<String, Any>) -> Unit)? = null,
        errorCallback: ErrorCallback? = sdkErrorCallback?.get()
    ): View? {
        // Anything other than a CarouselAd under "ad", including a null map, ends here with null
        // before any view is made.
        val ad = adData?.get("ad") as? CarouselAd ?: return reportNoAd(errorCallback)
        val cardWidth = width ?: Constants.CAROUSEL_AD_WIDTH
        val cardHeight = height ?: Constants.CAROUSEL_AD_HEIGHT
        val view = AdContainerView(context, config, errorCallback)
        // The size is converted once and shared, so every card in the row gets the same size in
        // pixels.
        val cardSize = dpToPx(context, cardWidth) to dpToPx(context, cardHeight)

        view.addRow(ad.elements.carouselCards.map { card ->
            val element = AdElement(card.media.value, card.media.height, card.media.width, card.media.type, card.destinationUrl)
            // Only a media type that reads VIDEO in any case makes a video card; every other
            // string, unknown ones included, is shown as an image.
            val cardView = if (AdType.fromString(card.media.type) == AdType.VIDEO) {
                val videoAd = VideoAd(
                    ad.clientId, ad.au, ad.rank, ad.clickTrackingUrl, ad.impressionTrackingUrl, ad.uclid, ad.crt,
                    element, ad.adMetadata, ad.cliUbid
                )
                // Video cards get their size in dp. The click handler set here tracks with the
                // carousel's uclid and the cliUbid argument, and hands the listener the card's own
                // VideoAd map.
                view.videoLoader.createCarouselVideoView(context, videoAd, cardWidth, cardHeight, cliUbid).apply {
                    setOnClickListener {
                        view.tracker.trackAdClick(ad.uclid, cliUbid)
                        adClickListener?.invoke(videoAd.toMap())
                    }
                }
            } else {
                val imageAd = ImageAd(
                    ad.clientId, ad.au, ad.rank, ad.clickTrackingUrl, ad.impressionTrackingUrl, ad.uclid, ad.crt,
                    element, ad.adMetadata, ad.cliUbid
                )
                // Image cards pass isCarouselAd true, so they crop to fill, and ImageLoader tracks
                // their clicks.
                view.imageView(imageAd, cliUbid, true, adClickListener)
            }
            cardView to cardSize
        })
        return view
    }
}
