/*
 * Builds merchandise targeting parameters through chainable setters. Brands and udps accumulate as
 * lists. SKU id, category id and the three category levels each keep only their last value. toMap
 * turns whatever was set into f.-prefixed keys.
 */
package com.ai.osmos.models.ads

class MerchandiseTargeting : TargetingParams {
    private var skuId: String? = null
    private var categoryId: String? = null
    private val brands = mutableListOf<String>()
    private var categoryL1: String? = null
    private var categoryL2: String? = null
    private var categoryL3: String? = null
    private val udps = mutableListOf<String>()

    fun skuId(skuId: String) = apply { this.skuId = skuId }
    fun categoryId(categoryId: String) = apply { this.categoryId = categoryId }
    /**
     * Appends to the existing list, keeping duplicates; the same applies to udps.
     */
    fun brands(brands: List<String>) = apply { this.brands.addAll(brands) }
    fun categoryL1(categoryL1: String) = apply { this.categoryL1 = categoryL1 }
    fun categoryL2(categoryL2: String) = apply { this.categoryL2 = categoryL2 }
    fun categoryL3(categoryL3: String) = apply { this.categoryL3 = categoryL3 }
    fun udps(udps: List<String>) = apply { this.udps.addAll(udps) }

    /**
     * Null strings and empty lists are skipped. For example, skuId("s").brands(emptyList()) yields
     * only f.sku_id = s. The list values are the live field lists, not copies.
     */
    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        skuId?.let { map["f.sku_id"] = it }
        categoryId?.let { map["f.category_id"] = it }
        if (brands.isNotEmpty()) map["f.brand"] = brands
        categoryL1?.let { map["f.category_l1"] = it }
        categoryL2?.let { map["f.category_l2"] = it }
        categoryL3?.let { map["f.category_l3"] = it }
        if (udps.isNotEmpty()) map["f.udp"] = udps
        return map
    }
}
