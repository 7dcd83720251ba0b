package com.ai.osmos.models.ads

/**
 * One card of a carousel ad.
 */
data class CarouselAdElement(
    val media: MediaElement,
    val destinationUrl: String
)
