/*
 * Makes single HTTP calls for the SDK and turns successful JSON answers into plain Kotlin maps and
 * lists. callApiWithException runs on Dispatchers.IO, sets the timeouts and headers, and writes a
 * JSON body for POST. It throws ExceptionHandler with NETWORK_FAILURE for any status outside 2xx.
 * The connection is disconnected in finally on every path. The private toMap and unwrap turn
 * nested JSONObject and JSONArray values into Map and List recursively.
 */
package com.ai.osmos.network

import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.common.HttpMethod
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.logging.DebugLogger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Makes one HTTP call to the ad platform and gives back its answer as a map:
 * [Constants.JSON_KEY_STATUS] holds the HTTP status and [Constants.JSON_KEY_RESPONSE] the JSON body.
 */
class WebService {

    /**
     * GET sends only the URL; POST sends [data] as a JSON body. A status outside 2xx, like any
     * network failure, is thrown.
     */
    suspend fun callApiWithException(
        url: String,
        method: HttpMethod,
        headers: Map<String, String>? = null,
        data: Map<String, Any>? = null
    ): Map<String, Any> = withContext(Dispatchers.IO) {
        DebugLogger.log("${method.method} $url")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method.method
            connection.connectTimeout = Constants.CONNECT_TIMEOUT
            connection.readTimeout = Constants.READ_TIMEOUT
            connection.setRequestProperty("Accept", "application/json")
            // Caller headers are set after Accept, so a caller's Accept replaces the default.
            headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (method == HttpMethod.POST) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    // A null data posts "{}", and the body is encoded as UTF-8.
                    it.write(JSONObject(data ?: emptyMap<String, Any>()).toString().toByteArray())
                }
            }
            // responseCode sends the request and blocks until the status arrives, within the
            // timeouts; IOExceptions from it propagate unchanged.
            val status = connection.responseCode
            if (status !in 200..299) {
                // errorStream can be null, in which case the message ends after the colon.
                // Example: a 404 with the body "nope" throws with the message "HTTP 404: nope".
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                throw ExceptionHandler(OsmosError.NETWORK_FAILURE, "HTTP $status: ${errorBody.orEmpty()}")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A blank body, such as a 204's, gives an empty map, and a body that is not a JSON
            // object throws JSONException.
            mapOf(
                Constants.JSON_KEY_STATUS to status,
                Constants.JSON_KEY_RESPONSE to (if (body.isBlank()) emptyMap() else JSONObject(body).toMap())
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun JSONObject.toMap(): Map<String, Any> =
        keys().asSequence().associateWith { key -> unwrap(get(key)) }

    /**
     * Example: {"a":[1,{"b":2}]} becomes mapOf("a" to listOf(1, mapOf("b" to 2))).
     */
    private fun unwrap(value: Any): Any = when (value) {
        is JSONObject -> value.toMap()
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        else -> value
    }
}
