/*
 * Builds ad requests from caller arguments and sends them through one shared WebService, using
 * Config for the client id and the two hosts. Display ad methods turn the optional TargetingParams
 * list into a map, build query parameters, append them to a URL on displayAdsHost and issue a GET.
 * The page-specific PLA methods fold their keyword, categories or SKU ids into a ProductAdsFilter
 * and delegate to fetchPlaAds, which flattens the filter and POSTs to the TPA endpoint on
 * productAdsHost. Every network method first logs its inputs, then runs its request inside
 * StandardErrorHandler.executeWithErrorHandling with the caller's errorCallback.
 */
package com.ai.osmos.ads.fetcher

import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.ads.TargetingParamsBuilder
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.network.QueryParameterBuilder
import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.common.ApiEndpoint
import com.ai.osmos.utils.common.HttpMethod
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.StandardErrorHandler
import com.ai.osmos.utils.logging.DebugLogger

/**
 * Implementation of [AdFetcherSDKInterface] that fetches display, PLA and TPA ads
 * through [WebService], reporting failures to the supplied [ErrorCallback].
 */
class AdFetcherSDK internal constructor(private val config: Config) : AdFetcherSDKInterface {
    
    /**
     * One instance serves every request made by this object.
     */
    private val webService = WebService()
    
    // =====================================
    // DISPLAY ADS IMPLEMENTATION
    // =====================================
    
    /**
     * Fetch display ads with ad unit targeting
     * API endpoint with individual AU targeting
     */
    override suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback
    ): Map<String, Any> {
        // Logging runs before the error-handled block, so inputs are recorded even when the
        // request later fails.
        DebugLogger.log("cli_ubid = $cliUbid") 
        DebugLogger.log("page_type = $pageType")
        DebugLogger.log("product_count = $productCount")         
        DebugLogger.log("ad_units = $adUnits")
        DebugLogger.log("targeting_params = ${targetingParams?.toString()}")
        // The value of the block, the response map, becomes the return value, and failures are
        // routed to errorCallback.
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Convert TargetingParams objects to Map
            val targetingMap = targetingParams?.let { params ->
                val builder = TargetingParamsBuilder()
                // Params are added in list order; a null list skips the builder and yields
                // emptyMap, so the query builder always receives a map.
                params.forEach { param -> builder.add(param) }
                builder.build()
            } ?: emptyMap()
            
            // isAuFormat = true together with auList selects the ad-unit form of the display
            // query.
            val queryParams = QueryParameterBuilder.buildDisplayAdParams(
                clientId = config.clientId,
                isAuFormat = true,
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = productCount,
                auList = adUnits,
                targetingParams = targetingMap
            )
            
            // The URL is displayAdsHost joined by plain concatenation with the DISPLAY_ADS path,
            // with queryParams appended by buildUrl.
            val url = WebConstants.buildUrl(
                config.displayAdsHost + ApiEndpoint.DISPLAY_ADS.endpoint,
                queryParams
            )

            // GET with all parameters in the URL, so the last two arguments are null.
            webService.callApiWithException(url, HttpMethod.GET, null, null)
        }
    }
    
    /**
     * Fetch display ads with page type targeting
     * API endpoint with page type only
     */
    override suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback, 
    ): Map<String, Any> {
        DebugLogger.log("cli_ubid = $cliUbid")
        DebugLogger.log("page_type = $pageType")
        DebugLogger.log("product_count = $productCount")         
        DebugLogger.log("targeting_params = ${targetingParams?.toString()}")
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Convert TargetingParams objects to Map
            val targetingMap = targetingParams?.let { params ->
                val builder = TargetingParamsBuilder()
                params.forEach { param -> builder.add(param) }
                builder.build()
            } ?: emptyMap()

            // auList is omitted here, so buildDisplayAdParams must declare a default for it, and
            // isAuFormat = false selects the page-type form.
            val queryParams = QueryParameterBuilder.buildDisplayAdParams(
                clientId = config.clientId,
                isAuFormat = false,
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = productCount,
                targetingParams = targetingMap
            )
            
            
            // The same host as the ad-unit variant is used, but with the DISPLAY_ADS_PT path.
            val url = WebConstants.buildUrl(
                config.displayAdsHost + ApiEndpoint.DISPLAY_ADS_PT.endpoint,
                queryParams
            )
            
            webService.callApiWithException(url, HttpMethod.GET, null, null)
        }
    }

    /**
     * Shared base for the search, home, category, product and purchase methods below, which differ
     * only in the filter and PlaPageType they pass.
     */
    override suspend fun fetchPlaAds(
        cliUbid: String,
        pageName: String,
        pageType: PlaPageType,
        productCount: Int,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback
    ): Map<String, Any> {
        DebugLogger.log("cli_ubid = $cliUbid")
        DebugLogger.log("page_name = $pageName")
        // The same getPageTypeName string is sent as pageType in the request.
        DebugLogger.log("page_type = ${pageType.getPageTypeName()}")
        DebugLogger.log("product_count = $productCount")
        DebugLogger.log("filters = ${filters?.toString()}")
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // A null filter becomes an empty map rather than being left out.
            val filtersMap = filters?.toMap() ?: emptyMap()
            // The same builder as fetchTpaPageAds is used, but with a page type and without SKU
            // ids; named arguments keep the order unambiguous.
            val queryParams = QueryParameterBuilder.buildTpaAdData(
                clientId = config.clientId,
                cliUbid = cliUbid,
                productCount = productCount,
                pageType = pageType.getPageTypeName(),
                pageName = pageName,
                filters = filtersMap
            )
            
            // POST to productAdsHost plus the TPA_ADS path; parameters travel as data, not in the
            // URL.
            webService.callApiWithException(url = config.productAdsHost+ApiEndpoint.TPA_ADS.endpoint, method = HttpMethod.POST, data = queryParams)
        }
    }
    
    override suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        keyword: String,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback
    ): Map<String, Any> {
        // A missing filter is replaced by a fresh ProductAdsFilter, and the keyword is wrapped in
        // a one-element list, so "shoes" becomes keywords(["shoes"]); the call's result is what
        // gets forwarded.
        val enhancedFilters = (filters ?: ProductAdsFilter()).keywords(listOf(keyword))
        return fetchPlaAds(cliUbid, pageName, PlaPageType.SEARCH, productCount, enhancedFilters, errorCallback)
    }
    
    override suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback
    ): Map<String, Any> {
        // Nothing is added for home pages; filters, including null, pass through unchanged.
        return fetchPlaAds(cliUbid, pageName, PlaPageType.HOME, productCount, filters, errorCallback)
    }
    
    override suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        categories: List<String>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback
    ): Map<String, Any> {
        // The categories list is placed on the filter as given, including when it is empty.
        val enhancedFilters = (filters ?: ProductAdsFilter()).categories(categories)
        return fetchPlaAds(cliUbid, pageName, PlaPageType.CATEGORY, productCount, enhancedFilters, errorCallback)
    }
    
    override suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        skuIds: List<String>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback
    ): Map<String, Any> {
        // Product and purchase pages build identical filters and differ only in the PlaPageType
        // they send.
        val enhancedFilters = (filters ?: ProductAdsFilter()).skuIds(skuIds)
        return fetchPlaAds(cliUbid, pageName, PlaPageType.PRODUCT, productCount, enhancedFilters, errorCallback)
    }
    
    override suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        skuIds: List<String>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback
    ): Map<String, Any> {
        // Same as the product page, but with PlaPageType.PURCHASE.
        val enhancedFilters = (filters ?: ProductAdsFilter()).skuIds(skuIds)
        return fetchPlaAds(cliUbid, pageName, PlaPageType.PURCHASE, productCount, enhancedFilters, errorCallback)
    }
    
    /**
     * Unlike the PLA methods, the SKU ids here go straight to the query builder as List<Any>
     * instead of onto the filter, and no page type is sent.
     */
    override suspend fun fetchTpaPageAds(
        cliUbid: String,
        pageName: String,
        productCount: Int,
        skuIds: List<Any>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback
    ): Map<String, Any> {
        DebugLogger.log("cli_ubid = $cliUbid")
        DebugLogger.log("page_name = $pageName")
        DebugLogger.log("product_count = $productCount")
        DebugLogger.log("sku_ids = $skuIds")
        DebugLogger.log("filters = ${filters?.toString()}")
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            val filtersMap = filters?.toMap() ?: emptyMap()
            
            // Arguments are positional, so reordering them would silently swap values; skuIds sits
            // in fourth place, where fetchPlaAds passes pageType by name.
            val queryParams = QueryParameterBuilder.buildTpaAdData(
                config.clientId,
                cliUbid,
                productCount,
                skuIds,
                pageName,
                filtersMap
            )
            
            // Same endpoint and method as fetchPlaAds, with the built data given as the fourth
            // argument and null as the third.
            webService.callApiWithException(config.productAdsHost+ApiEndpoint.TPA_ADS.endpoint, HttpMethod.POST, null, queryParams)
        }
        
    }
}
