package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Data class for PIP ad configuration settings.
 *
 * @property width Optional width.
 * @property height Optional height.
 * @property coordinates Optional coordinates for absolute positioning.
 * @property attributeSet Optional AttributeSet for XML attribute configuration.
 * @property errorCallback Optional error callback.
 */
data class PIPAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val coordinates: Coordinates? = null,
    val attributeSet: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
