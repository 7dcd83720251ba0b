/*
 * Provides two wrappers. The network one reports a failure to the app's callback; the parsing one
 * only logs.
 */
package com.ai.osmos.utils.error

import com.ai.osmos.utils.logging.DebugLogger

/**
 * Runs SDK work so that a failure becomes one error report and an empty result, never a throw.
 */
object StandardErrorHandler {

    suspend fun executeWithErrorHandling(
        errorCallback: ErrorCallback?,
        block: suspend () -> Map<String, Any>?
    ): Map<String, Any> {
        return try {
            block() ?: emptyMap()
        } catch (e: Exception) {
            // An exception that is not already an ExceptionHandler is reported as NETWORK_FAILURE.
            // It keeps its own message when it has one and keeps the original exception as the
            // cause.
            val handler = e as? ExceptionHandler
                ?: ExceptionHandler(OsmosError.NETWORK_FAILURE, e.message ?: OsmosError.NETWORK_FAILURE.message, e)
            DebugLogger.log("Request failed: ${handler.errorMessage}")
            errorCallback?.onError(handler.errorCode, handler.errorMessage, handler)
            emptyMap()
        }
    }

    fun executeWithParsingErrorHandling(block: () -> Map<String, Any>): Map<String, Any> {
        return try {
            block()
        } catch (e: Exception) {
            DebugLogger.log("${OsmosError.PARSING_ERROR.message}: ${e.message}")
            emptyMap()
        }
    }
}
