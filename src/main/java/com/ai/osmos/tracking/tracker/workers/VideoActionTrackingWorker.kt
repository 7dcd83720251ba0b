package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ai.osmos.tracking.data.VideoActionData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.BaseAdTracker
import com.ai.osmos.utils.logging.DebugLogger
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager worker for handling video action tracking with automatic retry and exponential backoff.
 * 
 * This worker processes video action tracking requests asynchronously and schedules
 * retries when tracking fails.
 */
class VideoActionTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * The whole run, including the tracking call and scheduling, executes on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Get video action data from work input
            val videoActionData = VideoActionData.fromWorkData(inputData)
            // Unparseable input fails at once and is never retried.
            if (videoActionData == null) {
                return@withContext Result.failure(
                    workDataOf("error" to "Invalid video action data")
                )
            }

            DebugLogger.log("Processing video action: ${videoActionData.actionType}, attempt: ${videoActionData.attemptCount}")

            // Create config and registration event
            val config = BaseAdTracker.getConfigFromWorkData(inputData)
            val registerEvent = RegisterEvent(config)

            // Attempt video action tracking; a null response counts as a failed attempt
            try {
                val trackingResult = registerEvent.registerVideoActionEvent(
                    videoActionData.cliUbid,
                    videoActionData.uclid,
                    videoActionData.videoViewSec,
                    videoActionData.actionType
                )

                if (trackingResult != null) {
                    DebugLogger.log("Video action tracked successfully: ${videoActionData.actionType}")
                    Result.success(
                        workDataOf(
                            "uclid" to videoActionData.uclid,
                            "action_type" to videoActionData.actionType,
                            "result" to "success",
                            "attempt_count" to videoActionData.attemptCount
                        )
                    )
                } else {
                    // Handle retry logic for failed attempts
                    handleRetry(videoActionData)
                }
            } catch (e: Exception) {
                DebugLogger.log("Video action tracking failed: ${e.message}")
                // A thrown error from the tracking call follows the same retry path as a null
                // response.
                handleRetry(videoActionData)
            }

        } catch (e: Exception) {
            // Errors outside the tracking call, such as building the config, fail without
            // scheduling a retry.
            Result.failure(
                workDataOf("error" to "Worker execution failed: ${e.message}")
            )
        }
    }

    /**
     * Handle retry logic with exponential backoff when video action tracking fails.
     */
    private fun handleRetry(videoActionData: VideoActionData): Result {
        // The limit check uses the incremented copy, so the attempt just made counts toward
        // maxRetries.
        val updatedData = videoActionData.incrementAttempt()
        
        return if (updatedData.shouldRetry()) {
            DebugLogger.log("Scheduling retry ${updatedData.attemptCount}/${updatedData.maxRetries} for video action")
            
            // Calculate exponential backoff delay: 2^attempt seconds with max of 300 seconds (5 minutes)
            val backoffDelaySeconds = calculateBackoffDelay(updatedData.attemptCount)
            
            // Schedule retry work
            scheduleRetryWork(Data.Builder().putAll(inputData).putAll(updatedData.toWorkData()).build(), backoffDelaySeconds)
            
            // Returning failure instead of Result.retry() keeps WorkManager's own backoff out of
            // play. The retry runs as the separate request enqueued above, carrying the
            // incremented attempt count. If enqueueing threw, nothing retries.
            Result.failure() // Will be retried due to the scheduled work
        } else {
            DebugLogger.log("Max retries exceeded for video action. Giving up.")
            
            Result.failure(
                workDataOf(
                    "error" to "Max retries exceeded for video action tracking",
                    "uclid" to videoActionData.uclid,
                    "action_type" to videoActionData.actionType,
                    "attempt_count" to videoActionData.attemptCount
                )
            )
        }
    }

    /**
     * Calculate exponential backoff delay with maximum limit.
     * 
     * @param attemptCount Current attempt number
     * @return Delay in seconds
     */
    private fun calculateBackoffDelay(attemptCount: Int): Long {
        // Delay is 2^attemptCount seconds, capped at 300. For example, attempt 3 gives 8s and
        // attempt 8 gives 256s. From attempt 9 on, 512s or more is clamped to 300s.
        val exponentialDelay = 2.0.pow(attemptCount.toDouble()).toLong()
        val maxDelay = 300L // 5 minutes maximum
        val delaySeconds = min(exponentialDelay, maxDelay)
        
        DebugLogger.log("Calculated backoff delay: ${delaySeconds}s for attempt $attemptCount")
        return delaySeconds
    }

    /**
     * Schedule retry work using WorkManager.
     */
    private fun scheduleRetryWork(data: Data, delaySeconds: Long) {
        try {
            val retryWorkRequest = OneTimeWorkRequestBuilder<VideoActionTrackingWorker>()
                .setInputData(data)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag("video_action_tracking")
                .build()

            WorkManager.getInstance(applicationContext).enqueue(retryWorkRequest)
            DebugLogger.log("Retry work scheduled with ${delaySeconds}s delay")
            
        } catch (e: Exception) {
            // Scheduling errors are swallowed, so the caller's failure result may end the retry
            // chain.
            DebugLogger.log("Failed to schedule retry work: ${e.message}")
        }
    }
}
