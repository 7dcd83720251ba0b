/*
 * A parsed video ad. Its elementsType is worked out from elements.type on each read, so an
 * unrecognised type gives UNKNOWN.
 */
package com.ai.osmos.models.ads

data class VideoAd(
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
    override val elementsType: AdType
        get() = AdType.fromString(elements.type)
}
