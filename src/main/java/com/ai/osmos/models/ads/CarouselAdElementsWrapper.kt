/*
 * Immutable holder that wraps the list of carousel card elements as one value.
 */
package com.ai.osmos.models.ads

data class CarouselAdElementsWrapper(
    val carouselCards: List<CarouselAdElement>
)
