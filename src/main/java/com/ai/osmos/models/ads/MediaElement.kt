/*
 * Immutable description of a media element: value, height, width and type string.
 */
package com.ai.osmos.models.ads

data class MediaElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String
)
