package com.ai.osmos.ads.renderer

import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Interface for ad rendering operations in the Osmos SDK.
 *
 * This interface defines the core contract for ad rendering implementations,
 * focusing on ad fetching operations with ad unit specification and error handling.
 *
 * Defines methods for fetching various ad types (banner, carousel, multi-ad carousel) with
 * error handling and targeting parameter support.
 */
interface AdRendererInterface {

    /**
     * Fetches banner ads with specified ad unit.
     *
     * @param cliUbid The client UBID for ad personalization
     * @param pageType Category of the page where ad will be shown
     * @param adUnit Identifier for the ad placement
     * @param targetingParams Custom targeting parameters for this request
     * @param errorCallback Callback for handling ad fetching errors
     * @return Fetched ad data, or null if unavailable/failed
     */
    suspend fun fetchBannerAdsWithAu(cliUbid: String, pageType: String,
                                      adUnit: String, targetingParams: List<TargetingParams>, errorCallback: ErrorCallback): Map<String, Any>?

    /**
     * Fetches carousel ads with specified ad unit.
     *
     * @param cliUbid The client UBID for ad personalization
     * @param pageType Category of the page where ad will be shown
     * @param adUnit Identifier for the ad placement
     * @param targetingParams Custom targeting parameters for this request
     * @param errorCallback Callback for handling ad fetching errors
     * @return Fetched ad data, or null if unavailable/failed
     */
    suspend fun fetchCarouselAdWithAu(cliUbid: String, pageType: String,
                                       adUnit: String, targetingParams: List<TargetingParams>, errorCallback: ErrorCallback): Map<String, Any>?

    /**
     * Fetches multi-ad carousel with specified ad unit and product count.
     *
     * @param cliUbid The client UBID for ad personalization
     * @param pageType Category of the page where ad will be shown
     * @param adUnit Identifier for the ad placement
     * @param productCount Number of products to display
     * @param targetingParams Custom targeting parameters for this request
     * @param errorCallback Callback for handling ad fetching errors
     * @return Fetched ad data, or null if unavailable/failed
     */
    suspend fun fetchMultiAdCarouselWithAu(cliUbid: String, pageType: String,
                                            adUnit: String, productCount: Int, targetingParams: List<TargetingParams>, errorCallback: ErrorCallback): Map<String, Any>?
}
