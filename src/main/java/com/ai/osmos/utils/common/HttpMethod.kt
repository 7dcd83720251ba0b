/*
 * Pairs each supported HTTP verb with its request method name string.
 */
package com.ai.osmos.utils.common

enum class HttpMethod(val method: String) {
    GET("GET"),
    POST("POST")
}
