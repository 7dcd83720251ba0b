/*
 * Turns a parameter map into a GET URL for the network code.
 */
package com.ai.osmos.network

import java.net.URLEncoder
import org.json.JSONObject

object WebConstants {

    /**
     * Appends [params] to [baseUrl] as a URL-encoded query string. A list gives its key once per
     * item, a map travels as JSON, and anything else as its string.
     */
    fun buildUrl(baseUrl: String, params: Map<String, Any>): String {
        if (params.isEmpty()) return baseUrl
        // Example: {"au": ["a","b"], "n": 1} gives "au=a&au=b&n=1". Keys and values go through
        // URLEncoder, so a space becomes "+", and an empty list adds nothing for its key.
        val query = params.flatMap { (key, value) ->
            val values = when (value) {
                is Iterable<*> -> value.map { it.toString() }
                is Map<*, *> -> listOf(JSONObject(value).toString())
                else -> listOf(value.toString())
            }
            values.map { "${encode(key)}=${encode(it)}" }
        }.joinToString("&")
        return "$baseUrl?$query"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
