/*
 * Builds the parameter maps for ad requests. buildDisplayAdParams gives a flat map for a display
 * ad query. The two buildTpaAdData overloads share productAdData and add either a page type or a
 * list of SKU ids. Every map carries the OS name and SDK version from Constants.
 */
package com.ai.osmos.network

import com.ai.osmos.utils.common.Constants

/**
 * Builds the parameters of the ad requests: the query of a display ad GET and the body of a PLA or
 * TPA POST.
 */
object QueryParameterBuilder {

    fun buildDisplayAdParams(
        clientId: String,
        isAuFormat: Boolean,
        cliUbid: String,
        pageType: String,
        productCount: Int,
        auList: List<String>? = null,
        targetingParams: Map<String, Any>
    ): Map<String, Any> {
        val params = mutableMapOf<String, Any>(
            "client_id" to clientId,
            "cli_ubid" to cliUbid,
            "page_type" to pageType,
            "product_count" to productCount,
            "os" to Constants.OS_NAME,
            "sdk_version" to Constants.SDK_VERSION
        )
        // au is added only in AU format and only when a list is given; in AU format with a null
        // list, no au is sent.
        if (isAuFormat && auList != null) params["au"] = auList
        // Targeting entries are put last, so a key that clashes with a base one, such as
        // "page_type", replaces the base value.
        params.putAll(targetingParams)
        return params
    }

    fun buildTpaAdData(
        clientId: String,
        cliUbid: String,
        productCount: Int,
        pageType: String,
        pageName: String,
        filters: Map<String, Any>
    ): Map<String, Any> {
        // Map plus a Pair returns a new map; the pair's key is added, or replaces a base key of
        // the same name.
        return productAdData(clientId, cliUbid, productCount, pageName, filters) + ("page_type" to pageType)
    }

    fun buildTpaAdData(
        clientId: String,
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String,
        filters: Map<String, Any>
    ): Map<String, Any> {
        // The overload is chosen by the fourth argument: a String page type or a List of SKU ids.
        return productAdData(clientId, cliUbid, productCount, pageName, filters) + ("sku_ids" to skuIds)
    }

    private fun productAdData(
        clientId: String,
        cliUbid: String,
        productCount: Int,
        pageName: String,
        filters: Map<String, Any>
    ): Map<String, Any> = mapOf(
        "client_id" to clientId,
        "cli_ubid" to cliUbid,
        "product_count" to productCount,
        "page_name" to pageName,
        "filters" to filters,
        "os" to Constants.OS_NAME,
        "sdk_version" to Constants.SDK_VERSION
    )
}
