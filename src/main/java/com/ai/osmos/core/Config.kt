package com.ai.osmos.core

/**
 * Configuration data class for the SDK.
 *
 * This class stores all configuration settings for the SDK including
 * client ID, API hosts, and debug mode settings.
 *
 * @property clientId The client ID assigned to you.
 * @property debug Enable debug logging for SDK operations.
 * @property displayAdsHost API host for display ads.
 * @property productAdsHost API host for product ads.
 * @property eventTrackingHost API host for event tracking.
 */
data class Config(
    val clientId: String,
    val debug: Boolean,
    val displayAdsHost: String,
    val productAdsHost: String,
    val eventTrackingHost: String
)
