/*
 * Builds geographic targeting parameters. Store ids and networks accumulate as lists, while city,
 * state and country each hold a single value. toMap emits only the entries that were set.
 */
package com.ai.osmos.models.ads

class GeoTargeting : TargetingParams {
    private val storeIds = mutableListOf<String>()
    private val networks = mutableListOf<String>()
    private var city: String? = null
    private var state: String? = null
    private var country: String? = null

    /**
     * Repeated calls append, so storeIds(listOf("1")).storeIds(listOf("2")) gives [1, 2].
     */
    fun storeIds(storeIds: List<String>) = apply { this.storeIds.addAll(storeIds) }
    fun networks(networks: List<String>) = apply { this.networks.addAll(networks) }
    /**
     * Single-valued fields are overwritten, so the last call wins.
     */
    fun city(city: String) = apply { this.city = city }
    fun state(state: String) = apply { this.state = state }
    fun country(country: String) = apply { this.country = country }

    /**
     * Lists go in only when non-empty and strings only when non-null; with nothing set the map is
     * empty.
     */
    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        if (storeIds.isNotEmpty()) map["f.store_id"] = storeIds
        if (networks.isNotEmpty()) map["f.network"] = networks
        city?.let { map["f.city"] = it }
        state?.let { map["f.state"] = it }
        country?.let { map["f.country"] = it }
        return map
    }
}
