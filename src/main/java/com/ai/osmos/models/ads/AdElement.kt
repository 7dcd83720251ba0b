package com.ai.osmos.models.ads

/**
 * The creative of an image, video or multi ad.
 */
data class AdElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destinationUrl: String?,
    val landingProductList: List<LandingProductList> = mutableListOf(),
    val videoProgressSec: Int? = null,
    val closeButtonSec: Int? = null
)
