/*
 * Collects product-ad filter criteria through chained setters, each returning the same instance,
 * and toMap turns them into a flat key/value map. Single-value setters replace the stored value,
 * while list setters append, so repeated calls add up. toMap leaves out any value that is still
 * null and any list that is still empty. The map holds the filter's own list objects rather than
 * copies, so later list-setter calls also change a map returned earlier. Setters may be called in
 * any order, and toMap may be called any number of times.
 */
package com.ai.osmos.models.ads

/**
 * This class represents the filter parameters for product ads
 */
class ProductAdsFilter {
    /**
     * Single value that each call replaces; while it is null, toMap writes no "category_id" key.
     */
    private var categoryId: String? = null
    /**
     * The list fields can only grow, because every setter appends and nothing in the class removes
     * entries.
     */
    private val categories = mutableListOf<String>()
    private val mcategoryIds = mutableListOf<String>()
    private val skuIds = mutableListOf<String>()
    /**
     * Prices are kept as strings and passed through unchanged, with no numeric parsing and no
     * check that the minimum is not above the maximum.
     */
    private var minPrice: String? = null
    private var maxPrice: String? = null
    private val colors = mutableListOf<String>()
    private val sizes = mutableListOf<String>()
    private val customLabels1 = mutableListOf<String>()
    private val customLabels2 = mutableListOf<String>()
    private val customLabels3 = mutableListOf<String>()
    private val customLabels4 = mutableListOf<String>()
    private val customLabels5 = mutableListOf<String>()
    private val customLabels6 = mutableListOf<String>()
    private val customLabels7 = mutableListOf<String>()
    private val customLabels8 = mutableListOf<String>()
    private val rtlCustomLabels0 = mutableListOf<String>()
    private val keywords = mutableListOf<String>()
    private val brands = mutableListOf<String>()
    private val brandIds = mutableListOf<String>()
    private val storeIds = mutableListOf<String>()
    private val networks = mutableListOf<String>()
    private val udps = mutableListOf<String>()
    /**
     * This field is written under the key "device", unlike PlatformTargeting, which uses
     * "f.device". This class does not implement TargetingParams, so it cannot be passed to
     * TargetingParamsBuilder.add.
     */
    private var device: String? = null
    
    fun categoryId(categoryId: String): ProductAdsFilter {
        this.categoryId = categoryId
        return this
    }
    
    fun categories(categories: List<String>): ProductAdsFilter {
        // addAll keeps duplicates and earlier entries. For example, categories(listOf("a"))
        // followed by categories(listOf("a", "b")) leaves ["a", "a", "b"].
        this.categories.addAll(categories)
        return this
    }
    
    fun mcategoryIds(mcategoryIds: List<String>): ProductAdsFilter {
        this.mcategoryIds.addAll(mcategoryIds)
        return this
    }
    
    fun skuIds(skuIds: List<String>): ProductAdsFilter {
        this.skuIds.addAll(skuIds)
        return this
    }
    
    fun minPrice(minPrice: String): ProductAdsFilter {
        this.minPrice = minPrice
        return this
    }
    
    fun maxPrice(maxPrice: String): ProductAdsFilter {
        this.maxPrice = maxPrice
        return this
    }
    
    fun colors(colors: List<String>): ProductAdsFilter {
        this.colors.addAll(colors)
        return this
    }
    
    fun sizes(sizes: List<String>): ProductAdsFilter {
        this.sizes.addAll(sizes)
        return this
    }
    
    fun customLabels1(customLabels1: List<String>): ProductAdsFilter {
        this.customLabels1.addAll(customLabels1)
        return this
    }
    
    fun customLabels2(customLabels2: List<String>): ProductAdsFilter {
        this.customLabels2.addAll(customLabels2)
        return this
    }
    
    fun customLabels3(customLabels3: List<String>): ProductAdsFilter {
        this.customLabels3.addAll(customLabels3)
        return this
    }
    
    fun customLabels4(customLabels4: List<String>): ProductAdsFilter {
        this.customLabels4.addAll(customLabels4)
        return this
    }
    
    fun customLabels5(customLabels5: List<String>): ProductAdsFilter {
        this.customLabels5.addAll(customLabels5)
        return this
    }
    
    fun customLabels6(customLabels6: List<String>): ProductAdsFilter {
        this.customLabels6.addAll(customLabels6)
        return this
    }
    
    fun customLabels7(customLabels7: List<String>): ProductAdsFilter {
        this.customLabels7.addAll(customLabels7)
        return this
    }
    
    fun customLabels8(customLabels8: List<String>): ProductAdsFilter {
        this.customLabels8.addAll(customLabels8)
        return this
    }
    
    fun rtlCustomLabels0(rtlCustomLabels0: List<String>): ProductAdsFilter {
        this.rtlCustomLabels0.addAll(rtlCustomLabels0)
        return this
    }
    
    fun keywords(keywords: List<String>): ProductAdsFilter {
        this.keywords.addAll(keywords)
        return this
    }
    
    fun brands(brands: List<String>): ProductAdsFilter {
        this.brands.addAll(brands)
        return this
    }
    
    fun brandIds(brandIds: List<String>): ProductAdsFilter {
        this.brandIds.addAll(brandIds)
        return this
    }
    
    fun storeIds(storeIds: List<String>): ProductAdsFilter {
        this.storeIds.addAll(storeIds)
        return this
    }
    
    fun networks(networks: List<String>): ProductAdsFilter {
        this.networks.addAll(networks)
        return this
    }
    
    fun udps(udps: List<String>): ProductAdsFilter {
        this.udps.addAll(udps)
        return this
    }
    
    fun device(device: String): ProductAdsFilter {
        this.device = device
        return this
    }
    
    /**
     * Each call builds a new map, but the list values in it are the live lists of this instance.
     */
    fun toMap(): Map<String, Any> {
        val params = mutableMapOf<String, Any>()
        categoryId?.let { params["category_id"] = it }
        // A list field only produces a key once it has at least one entry, so
        // categories(emptyList()) on a fresh filter adds no "categories" key.
        if (categories.isNotEmpty()) params["categories"] = categories
        if (mcategoryIds.isNotEmpty()) params["mcategory_ids"] = mcategoryIds
        if (skuIds.isNotEmpty()) params["sku_ids"] = skuIds
        minPrice?.let { params["min_price"] = it }
        maxPrice?.let { params["max_price"] = it }
        if (colors.isNotEmpty()) params["colors"] = colors
        if (sizes.isNotEmpty()) params["sizes"] = sizes
        // The eight numbered custom label lists each map to their own key, custom_label_1 through
        // custom_label_8.
        if (customLabels1.isNotEmpty()) params["custom_label_1"] = customLabels1
        if (customLabels2.isNotEmpty()) params["custom_label_2"] = customLabels2
        if (customLabels3.isNotEmpty()) params["custom_label_3"] = customLabels3
        if (customLabels4.isNotEmpty()) params["custom_label_4"] = customLabels4
        if (customLabels5.isNotEmpty()) params["custom_label_5"] = customLabels5
        if (customLabels6.isNotEmpty()) params["custom_label_6"] = customLabels6
        if (customLabels7.isNotEmpty()) params["custom_label_7"] = customLabels7
        if (customLabels8.isNotEmpty()) params["custom_label_8"] = customLabels8
        if (rtlCustomLabels0.isNotEmpty()) params["rtl_custom_label_0"] = rtlCustomLabels0
        if (keywords.isNotEmpty()) params["keywords"] = keywords
        if (brands.isNotEmpty()) params["brands"] = brands
        if (brandIds.isNotEmpty()) params["brand_ids"] = brandIds
        // These keys are singular ("store_id", "network", "udp"), yet each value is the whole list
        // of ids.
        if (storeIds.isNotEmpty()) params["store_id"] = storeIds
        if (networks.isNotEmpty()) params["network"] = networks
        if (udps.isNotEmpty()) params["udp"] = udps
        // Device is written last. No other field uses the "device" key, so the order of these puts
        // does not change the result.
        device?.let { params["device"] = it }
        return params
    }
}
