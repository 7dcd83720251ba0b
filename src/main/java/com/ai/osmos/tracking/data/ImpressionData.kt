/*
 * Carries one ad impression between the tracker and its worker as WorkManager Data. It reuses the
 * click keys for the ids and retry state and adds only the position key. Retrying works as for a
 * click: each retry is a copy with the attempt count raised by one, checked against the same cap.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data
import androidx.work.workDataOf
import com.ai.osmos.tracking.data.AdClickData.Companion.DEFAULT_MAX_RETRIES
import com.ai.osmos.tracking.data.AdClickData.Companion.KEY_ATTEMPT_COUNT
import com.ai.osmos.tracking.data.AdClickData.Companion.KEY_CLI_UBID
import com.ai.osmos.tracking.data.AdClickData.Companion.KEY_MAX_RETRIES
import com.ai.osmos.tracking.data.AdClickData.Companion.KEY_UCLID

/**
 * An ad impression waiting to be sent; [position] is the ad's position on the page.
 */
data class ImpressionData(
    val uclid: String,
    val cliUbid: String,
    val position: Int = 0,
    val attemptCount: Int = 0,
    val maxRetries: Int = DEFAULT_MAX_RETRIES
) {
    fun incrementAttempt(): ImpressionData = copy(attemptCount = attemptCount + 1)

    fun shouldRetry(): Boolean = attemptCount < maxRetries

    fun toWorkData(): Data = workDataOf(
        KEY_UCLID to uclid,
        KEY_CLI_UBID to cliUbid,
        KEY_POSITION to position,
        KEY_ATTEMPT_COUNT to attemptCount,
        KEY_MAX_RETRIES to maxRetries
    )

    companion object {
        const val KEY_POSITION = "position"

        // Returns null only when an id is missing. A missing position reads as 0, a missing count
        // as 0 and a missing cap as 3.
        fun fromWorkData(data: Data): ImpressionData? {
            val uclid = data.getString(KEY_UCLID) ?: return null
            val cliUbid = data.getString(KEY_CLI_UBID) ?: return null
            return ImpressionData(
                uclid,
                cliUbid,
                data.getInt(KEY_POSITION, 0),
                data.getInt(KEY_ATTEMPT_COUNT, 0),
                data.getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES)
            )
        }
    }
}
