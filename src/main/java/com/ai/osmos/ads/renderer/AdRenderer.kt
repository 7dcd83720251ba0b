package com.ai.osmos.ads.renderer

import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.utils.common.JSONParsing
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.StandardErrorHandler

/**
 * Internal implementation of AdRendererInterface that handles ad rendering logic.
 *
 * The class uses composition rather than inheritance, containing an AdFetcherSDK
 * instance that performs the actual ad fetching operations. Method parameters
 * are passed directly rather than stored as instance state.
 *
 * Key responsibilities:
 * - Delegate ad fetching to AdFetcherSDK
 * - Parse and process ad response data from Map formats
 * - Handle error scenarios through StandardErrorHandler
 * - Transform raw response data into structured ad objects
 *
 * @property config The configuration containing API credentials and endpoints
 */
class AdRenderer(private val config: Config): AdRendererInterface {
    // Internal ad fetcher responsible for network communication
    internal val adFetcherSDK = AdFetcherSDK(config)

    /**
     * Common implementation for ad fetching with automatic parsing and error handling.
     *
     * This helper method consolidates the shared logic between banner and carousel ads,
     * handling both the fetching and parsing through Map-based methods.
     *
     * @param cliUbid The client UBID for ad personalization
     * @param pageType Category of the page (e.g., "home", "product", "search")
     * @param productCount Number of products to display (1 for single ads, n for carousels)
     * @param adUnit Identifier for the ad placement
     * @param targetingParams Custom targeting parameters for this request
     * @param errorCallback Callback for handling ad fetching errors
     * @param isMultiAd Whether this is multi-ad content (carousel) for parseAdData()
     * @return Parsed ad data as Map<String, Any>, or null if failed
     */
    private suspend fun fetchDisplayAdsWithAuCommon(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        productCount: Int = 1,
        targetingParams: List<TargetingParams>,
        errorCallback: ErrorCallback,
        isMultiAd: Boolean = false
    ): Map<String, Any>? {
        // The fetch and the parsing run inside this one handler block, which also receives
        // errorCallback.
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // The fetcher takes a list of ad units, but this path always sends exactly one.
            val auArray = arrayListOf(adUnit) // Convert single adUnit to ArrayList

            // Fetch ad response from server
            val adResponse = adFetcherSDK.fetchDisplayAdsWithAu(
                cliUbid,
                pageType,
                productCount,
                auArray,
                targetingParams,
                errorCallback
            )

            // Process and parse the response. An empty map means that no response arrived or
            // that it held no usable ad.
            getAdDataMap(adResponse, cliUbid, isMultiAd)
        }
    }

    /**
     * Internal utility for parsing raw ad data into structured format.
     *
     * This helper method handles the common pattern of using JSONParsing.parseAdData()
     * and transforming the result into a Map<String, Any> format with
     * an "ad" key pointing to either a single ad or list of ads based on isMultiAd flag.
     *
     * For single ads (isMultiAd = false): Returns mapOf("ad" to firstAd) taken from the first ad list
     * For multi-ads (isMultiAd = true): Returns mapOf("ad" to allAds) where allAds is List<BaseAd>
     *
     * This ensures consistent data format regardless of ad type.
     *
     * @param adData Raw response data from the ad server
     * @param cli_ubid Client unique identifier for ad targeting
     * @param isMultiAd Whether to return all ads (carousel) or just first ad (single)
     * @return Map containing parsed ad data with "ad" key, or empty map if no ad is available
     */
    internal fun getAdDataMap(adData: Map<String, Any>, cli_ubid: String, isMultiAd: Boolean): Map<String, Any> {
        // An empty response returns straight away without calling the parser.
        if (adData.isEmpty()) return emptyMap()

        // Parsing runs under its own handler, separate from the fetch handler, and errorCallback
        // is not passed to it.
        return StandardErrorHandler.executeWithParsingErrorHandling {
            // The parsed result maps to lists of ads, and the modes below read only those lists.
            val baseResponse = JSONParsing.parseAdData(adData, cli_ubid)

            // Single mode looks only at the first list. If that list is empty, the result is empty
            // even when later lists hold ads.
            if (!isMultiAd) {
                // Single ad mode - return first ad of the first list only (if available)
                baseResponse.values.firstOrNull()?.firstOrNull()?.let { ad ->
                    mapOf("ad" to ad)
                } ?: emptyMap()
            } else {
                // Extract ads from BaseResponse structure
                val allAds = baseResponse.values.flatten()

                // Multi-ad mode - return all ads as a list (if any available)
                if (allAds.isNotEmpty()) {
                    // All lists are merged in iteration order. For example, lists [a, b] and [c]
                    // give "ad" to [a, b, c].
                    mapOf("ad" to allAds)
                } else {
                    // No "ad" key is written when there are no ads, so callers must check for the
                    // key rather than for an empty list.
                    emptyMap()
                }
            }
        }
    }

    /**
     * Fetches banner ads with comprehensive error handling and data formatting.
     *
     * This implementation delegates to the common helper method with isMultiAd=false
     * to return single ad data wrapped in a Map structure.
     *
     * @param cliUbid The client UBID for ad personalization
     * @param pageType Category of the page (e.g., "home", "product", "search")
     * @param adUnit Identifier for the ad placement
     * @param targetingParams Custom targeting parameters for this request
     * @param errorCallback Callback for handling ad fetching errors
     * @return Parsed ad data as Map<String, Any> (isMultiAd=false), or null if failed
     */
    override suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>,
        errorCallback: ErrorCallback
    ): Map<String, Any>? {
        // A banner always requests one product and returns a single ad under "ad".
        return fetchDisplayAdsWithAuCommon(cliUbid, pageType, adUnit, 1, targetingParams, errorCallback, false)
    }

    /**
     * Fetches carousel ads with comprehensive error handling and data formatting.
     *
     * This implementation delegates to the common helper method with isMultiAd=false
     * to return single ad data wrapped in a Map structure.
     *
     * @param cliUbid The client UBID for ad personalization
     * @param pageType Category of the page (e.g., "home", "product", "search")
     * @param adUnit Identifier for the ad placement
     * @param targetingParams Custom targeting parameters for this request
     * @param errorCallback Callback for handling ad fetching errors
     * @return Parsed ad data as Map<String, Any> (isMultiAd=false), or null if failed
     */
    override suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>,
        errorCallback: ErrorCallback
    ): Map<String, Any>? {
        // This passes the same arguments as the banner path, so the value under "ad" is a single
        // ad, not a list.
        return fetchDisplayAdsWithAuCommon(cliUbid, pageType, adUnit, 1, targetingParams, errorCallback, false)
    }

    /**
     * Fetches multi-ad carousel with comprehensive error handling and data formatting.
     *
     * This implementation delegates to the common helper method with isMultiAd=true
     * to return all available ads as a collection.
     *
     * @param cliUbid The client UBID for ad personalization
     * @param pageType Category of the page (e.g., "home", "product", "search")
     * @param adUnit Identifier for the ad placement
     * @param productCount Number of products to display in the carousel
     * @param targetingParams Custom targeting parameters for this request
     * @param errorCallback Callback for handling ad fetching errors
     * @return Parsed ad data as Map<String, Any> (isMultiAd=true), or null if failed
     */
    override suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        productCount: Int,
        targetingParams: List<TargetingParams>,
        errorCallback: ErrorCallback
    ): Map<String, Any>? {
        // This is the only path that sets isMultiAd to true, so only here is the value under "ad"
        // a list. productCount is passed through unchanged.
        return fetchDisplayAdsWithAuCommon(cliUbid, pageType, adUnit, productCount, targetingParams, errorCallback, true)
    }
}
