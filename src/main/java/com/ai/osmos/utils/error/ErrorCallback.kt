/*
 * The single hook through which the SDK reports each error's code and message.
 */
package com.ai.osmos.utils.error

/**
 * Receives the SDK's errors; the app hands it in with each call.
 */
interface ErrorCallback {
    fun onError(errorCode: String, errorMessage: String, throwable: Throwable? = null)
}
