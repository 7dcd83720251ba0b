package com.ai.osmos.utils.common

object Constants {
    // API connection timeouts
    const val CONNECT_TIMEOUT = 10000
    const val READ_TIMEOUT = 30000
    
    // Default ad display settings (in seconds)
    const val CLOSE_BUTTON_SEC_DEFAULT = 3
    const val VIDEO_PROGRESS_SEC_DEFAULT = 3
    
    // Ad display dimensions
    const val PIP_AD_WIDTH = 180
    /**
     * 180 by 320 is a 9:16 portrait frame.
     */
    const val PIP_AD_HEIGHT = 320
    const val CAROUSEL_AD_WIDTH = 320
    /**
     * 320 by 120 is a wide 8:3 strip.
     */
    const val CAROUSEL_AD_HEIGHT = 120
    
    // Creative types
    const val CRT_BANNER_VIDEO = "osmos_sdk/video/v1/"
    /**
     * Each creative type value ends with a version segment and a trailing slash.
     */
    const val CRT_BANNER_IMAGE = "osmos_sdk/image/v1/"
    const val CRT_CAROUSEL = "osmos_sdk/carousel/v1/"
    
    // OS information
    const val OS_NAME = "ANDROID"
    const val SDK_VERSION = "2.0.0"
    
    // Log tags
    const val LOG_TAG = "OSMOS"
    
    // JSON response keys
    const val JSON_KEY_STATUS = "status"
    const val JSON_KEY_RESPONSE = "response"
    const val JSON_KEY_ERROR = "error"
    const val JSON_KEY_CODE = "code"
    const val JSON_KEY_DATA = "data"
}
