package com.ai.osmos.ads.views

/**
 * A position on screen in dp, from the top-left corner.
 */
data class Coordinates(
    val x: Int,
    val y: Int
)
