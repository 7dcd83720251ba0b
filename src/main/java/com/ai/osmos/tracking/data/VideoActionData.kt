/*
 * Carries one video action between the tracker and its worker as WorkManager Data. The action is
 * stored as its enum name and the playback second as a Float, next to the shared id and retry
 * keys. Reading it back is stricter than for clicks: an unknown action name or an absent second
 * rejects the whole record.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data
import androidx.work.workDataOf
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.data.AdClickData.Companion.DEFAULT_MAX_RETRIES
import com.ai.osmos.tracking.data.AdClickData.Companion.KEY_ATTEMPT_COUNT
import com.ai.osmos.tracking.data.AdClickData.Companion.KEY_CLI_UBID
import com.ai.osmos.tracking.data.AdClickData.Companion.KEY_MAX_RETRIES
import com.ai.osmos.tracking.data.AdClickData.Companion.KEY_UCLID

/**
 * A video action (a [VideoActionType] name) waiting to be sent, with the playback second it
 * happened at.
 */
data class VideoActionData(
    val uclid: String,
    val cliUbid: String,
    val actionType: String,
    val videoViewSec: Float,
    val attemptCount: Int = 0,
    val maxRetries: Int = DEFAULT_MAX_RETRIES
) {
    fun incrementAttempt(): VideoActionData = copy(attemptCount = attemptCount + 1)

    fun shouldRetry(): Boolean = attemptCount < maxRetries

    fun toWorkData(): Data = workDataOf(
        KEY_UCLID to uclid,
        KEY_CLI_UBID to cliUbid,
        KEY_ACTION_TYPE to actionType,
        KEY_VIDEO_VIEW_SEC to videoViewSec,
        KEY_ATTEMPT_COUNT to attemptCount,
        KEY_MAX_RETRIES to maxRetries
    )

    companion object {
        const val KEY_ACTION_TYPE = "action_type"
        const val KEY_VIDEO_VIEW_SEC = "video_view_sec"

        fun fromWorkData(data: Data): VideoActionData? {
            val uclid = data.getString(KEY_UCLID) ?: return null
            val cliUbid = data.getString(KEY_CLI_UBID) ?: return null
            // Only a name equal to some VideoActionType entry's name passes, so a name that
            // differs from it only in case also gives null.
            val actionType = data.getString(KEY_ACTION_TYPE)
                ?.takeIf { name -> VideoActionType.entries.any { it.name == name } } ?: return null
            // getFloat would turn a missing value into 0f, which a real event at second 0 also
            // carries, so the value's presence and Float type are checked first.
            if (!data.hasKeyWithValueOfType(KEY_VIDEO_VIEW_SEC, Float::class.javaObjectType)) return null
            return VideoActionData(
                uclid,
                cliUbid,
                actionType,
                data.getFloat(KEY_VIDEO_VIEW_SEC, 0f),
                data.getInt(KEY_ATTEMPT_COUNT, 0),
                data.getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES)
            )
        }
    }
}
