package com.ai.osmos.models.ads

/**
 * This class represents a multi ad response wrapper
 * with some basic details and its ad element
 */
data class MultiAd(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    override val crt: String,
    val elements: AdElement,
    override val adMetadata: Map<String, Any>? = null,
    override val cliUbid: String? = ""
) : BaseAd() {
    /**
     * Fixed to MULTI_AD for every instance, whatever elements holds.
     */
    override val elementsType: AdType = AdType.MULTI_AD
}
