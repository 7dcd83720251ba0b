/*
 * Carries one ad click between the tracker and its worker as WorkManager Data, under four keys
 * that the impression and video event classes reuse. Each retry works on a copy with the attempt
 * count raised by one.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data
import androidx.work.workDataOf

/**
 * An ad click waiting to be sent, with its retry count, as carried in a worker's input data.
 */
data class AdClickData(
    val uclid: String,
    val cliUbid: String,
    val attemptCount: Int = 0,
    val maxRetries: Int = DEFAULT_MAX_RETRIES
) {
    fun incrementAttempt(): AdClickData = copy(attemptCount = attemptCount + 1)

    /**
     * With the default cap of 3, attempts 0 to 2 allow another try and attempt 3 stops.
     */
    fun shouldRetry(): Boolean = attemptCount < maxRetries

    fun toWorkData(): Data = workDataOf(
        KEY_UCLID to uclid,
        KEY_CLI_UBID to cliUbid,
        KEY_ATTEMPT_COUNT to attemptCount,
        KEY_MAX_RETRIES to maxRetries
    )

    companion object {
        const val KEY_UCLID = "uclid"
        const val KEY_CLI_UBID = "cli_ubid"
        const val KEY_ATTEMPT_COUNT = "attempt_count"
        const val KEY_MAX_RETRIES = "max_retries"
        const val DEFAULT_MAX_RETRIES = 3

        // Returns null when either id is missing; an absent count falls back to 0 and an absent
        // cap to 3.
        fun fromWorkData(data: Data): AdClickData? {
            val uclid = data.getString(KEY_UCLID) ?: return null
            val cliUbid = data.getString(KEY_CLI_UBID) ?: return null
            return AdClickData(
                uclid,
                cliUbid,
                data.getInt(KEY_ATTEMPT_COUNT, 0),
                data.getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES)
            )
        }
    }
}
