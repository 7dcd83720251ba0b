package com.ai.osmos.ads.fetcher

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Interface for Ad Fetcher SDK operations
 */
interface AdFetcherSDKInterface {

    /**
     * Fetches display ads from the SDK with ad unit targeting.
     * This function retrieves display advertisements with individual
     * ad unit targeting.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageType Type of page where ads will be displayed (e.g., HOME, SEARCH, CATEGORY)
     * @param productCount Number of products to fetch ads for
     * @param adUnits List of ad unit identifiers (e.g., ["au_123", "au_456"])
     * @param targetingParams Optional targeting parameters for ad personalization
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing ad data
     */
    suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>

    /**
     * Fetches display ads from the SDK with page type targeting.
     * This function retrieves display advertisements with page type targeting.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageType Type of page where ads will be displayed (e.g., HOME, SEARCH, CATEGORY)
     * @param productCount Number of products to fetch ads for
     * @param targetingParams Optional targeting parameters for ad personalization
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing ad data
     */
    suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>

    /**
     * Fetches PLA ads for a specific page type with filters.
     * This function serves as the base method that all other PLA fetch methods use.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageName Name of the page requesting the ads
     * @param pageType Type of page from PlaPageType enum (HOME, SEARCH, CATEGORY, PRODUCT, PURCHASE)
     * @param productCount Number of products to fetch ads for
     * @param filters Optional ProductAdsFilter for additional filtering criteria
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing PLA ad data
     */
    suspend fun fetchPlaAds(
        cliUbid: String,
        pageName: String,
        pageType: PlaPageType,
        productCount: Int,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>

    /**
     * Fetches PLA ads specifically for search pages.
     * This function adds the search keyword to the filters for relevant ad targeting.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageName Name of the search page requesting ads (e.g., "search_results")
     * @param productCount Number of products to fetch ads for
     * @param keyword Search keyword used for targeting relevant ads
     * @param filters Optional ProductAdsFilter for additional filtering criteria
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing PLA ad data for search context
     */
    suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        keyword: String,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>

    /**
     * Fetches PLA ads specifically for home pages.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageName Name of the home page requesting ads (e.g., "homepage", "landing")
     * @param productCount Number of products to fetch ads for
     * @param filters Optional ProductAdsFilter for additional filtering criteria
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing PLA ad data for home page context
     */
    suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>

    /**
     * Fetches PLA ads specifically for category pages.
     * This function adds the specified categories to the filters for targeted ad recommendations.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageName Name of the category page requesting ads (e.g., "electronics", "clothing")
     * @param productCount Number of products to fetch ads for
     * @param categories List of product categories for targeted ad recommendations
     * @param filters Optional ProductAdsFilter for additional filtering criteria
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing PLA ad data for category context
     */
    suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        categories: List<String>,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>

    /**
     * Fetches PLA ads specifically for product detail pages.
     * This function adds the specified SKU IDs to the filters for relevant product ad recommendations.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageName Name of the product page requesting ads
     * @param productCount Number of products to fetch ads for
     * @param skuIds List of SKU IDs for specific product targeting and recommendations
     * @param filters Optional ProductAdsFilter for additional filtering criteria
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing PLA ad data for product context
     */
    suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        skuIds: List<String>,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>

    /**
     * Fetches PLA ads specifically for purchase/checkout pages.
     * This function adds the specified SKU IDs to the filters for relevant recommendations.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageName Name of the purchase page requesting ads (e.g., "cart", "checkout", "order_summary")
     * @param productCount Number of products to fetch ads for
     * @param skuIds List of SKU IDs from items being purchased for targeted recommendations
     * @param filters Optional ProductAdsFilter for additional filtering criteria
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing PLA ad data for purchase context
     */
    suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        skuIds: List<String>,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>

    /**
     * Fetches TPA ads for page-based targeting with SKU support.
     *
     * @param cliUbid User identifier for ad targeting
     * @param pageName Name of the page requesting the ads (e.g., "home_page", "search_results")
     * @param productCount Number of products to fetch ads for
     * @param skuIds List of SKU IDs for product-specific targeting
     * @param filters Optional ProductAdsFilter for additional targeting criteria
     * @param errorCallback Callback for handling errors during the API call
     * @return Map<String, Any> containing ad data for the specified page and products
     */
    suspend fun fetchTpaPageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        skuIds: List<Any>,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback
    ): Map<String, Any>
}
