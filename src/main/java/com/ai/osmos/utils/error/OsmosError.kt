/*
 * Lists the SDK's error kinds. Each has a code equal to its name and a default message, which
 * ExceptionHandler uses when given none.
 */
package com.ai.osmos.utils.error

enum class OsmosError(val code: String, val message: String) {
    UNKNOWN("UNKNOWN", "An unknown error occurred"),
    NETWORK_FAILURE("NETWORK_FAILURE", "Network request failed"),
    PARSING_ERROR("PARSING_ERROR", "Failed to parse the ad response"),
    NO_AD_AVAILABLE("NO_AD_AVAILABLE", "No ad is available to show"),
    UNSUPPORTED_IMAGE_FORMAT("UNSUPPORTED_IMAGE_FORMAT", "Unsupported image format"),
    UNSUPPORTED_VIDEO_FORMAT("UNSUPPORTED_VIDEO_FORMAT", "Unsupported video format")
}
