/*
 * Carries one video progress report between the tracker and its worker as WorkManager Data:
 * seconds watched and video length as Floats, beside the shared id and retry keys. Each retry is a
 * copy with the attempt count raised by one. Reading back fails unless both Floats are present.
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
 * A video progress report waiting to be sent: seconds watched out of the video's length.
 */
data class VideoProgressData(
    val uclid: String,
    val cliUbid: String,
    val videoViewSec: Float,
    val videoDurationSec: Float,
    val attemptCount: Int = 0,
    val maxRetries: Int = DEFAULT_MAX_RETRIES
) {
    fun incrementAttempt(): VideoProgressData = copy(attemptCount = attemptCount + 1)

    fun shouldRetry(): Boolean = attemptCount < maxRetries

    fun toWorkData(): Data = workDataOf(
        KEY_UCLID to uclid,
        KEY_CLI_UBID to cliUbid,
        KEY_VIDEO_VIEW_SEC to videoViewSec,
        KEY_VIDEO_DURATION_SEC to videoDurationSec,
        KEY_ATTEMPT_COUNT to attemptCount,
        KEY_MAX_RETRIES to maxRetries
    )

    companion object {
        // Same string as VideoActionData's key of this name, so both event kinds store the
        // playback second under one key.
        const val KEY_VIDEO_VIEW_SEC = "video_view_sec"
        const val KEY_VIDEO_DURATION_SEC = "video_duration_sec"

        fun fromWorkData(data: Data): VideoProgressData? {
            val uclid = data.getString(KEY_UCLID) ?: return null
            val cliUbid = data.getString(KEY_CLI_UBID) ?: return null
            val floatType = Float::class.javaObjectType
            // Both values must be stored as Floats, because getFloat's 0f default could not be
            // told apart from a report of 0 out of 0 seconds. A value stored as another type also
            // gives null.
            if (!data.hasKeyWithValueOfType(KEY_VIDEO_VIEW_SEC, floatType) ||
                !data.hasKeyWithValueOfType(KEY_VIDEO_DURATION_SEC, floatType)
            ) return null
            return VideoProgressData(
                uclid,
                cliUbid,
                data.getFloat(KEY_VIDEO_VIEW_SEC, 0f),
                data.getFloat(KEY_VIDEO_DURATION_SEC, 0f),
                data.getInt(KEY_ATTEMPT_COUNT, 0),
                data.getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES)
            )
        }
    }
}
