/*
 * An Exception carrying an OsmosError. errorMessage holds the message as a non-null String and
 * defaults to the error's own text.
 */
package com.ai.osmos.utils.error

/**
 * An SDK failure carrying its [OsmosError] code; this is what reaches [ErrorCallback.onError].
 */
class ExceptionHandler(
    val errorType: OsmosError,
    message: String = errorType.message,
    throwable: Throwable? = null
) : Exception(message, throwable) {
    val errorCode: String = errorType.code
    val errorMessage: String = message
}
