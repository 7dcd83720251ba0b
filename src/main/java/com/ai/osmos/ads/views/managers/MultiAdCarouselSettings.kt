package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Data class for multi-ad carousel configuration settings.
 *
 * @property width Optional width for the carousel.
 * @property height Optional height for the carousel.
 * @property attrs Optional AttributeSet for XML attribute configuration.
 * @property errorCallback Optional error callback.
 */
data class MultiAdCarouselSettings(
    val width: Int? = null,
    val height: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
