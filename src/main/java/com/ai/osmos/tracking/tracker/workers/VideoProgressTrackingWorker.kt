/*
 * Runs as a WorkManager job that reports how much of a video was watched to the tracking API,
 * taking both the progress data and the tracker config from its input data. doWork parses the
 * progress data, builds a RegisterEvent from the config and sends the event, and a non-null result
 * ends the job with success output. A null result or an exception goes to handleRetry, which
 * raises the attempt count and, while shouldRetry allows it, enqueues a new delayed run of this
 * same worker before marking the current run failed. Retries are therefore chained jobs rather
 * than WorkManager's own retry, and the attempt count travels in the input data.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ai.osmos.tracking.data.VideoProgressData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.BaseAdTracker
import com.ai.osmos.utils.logging.DebugLogger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker for video progress tracking with comprehensive retry mechanism
 */
class VideoProgressTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    companion object {
        private const val TAG = "VideoProgressTrackingWorker"
    }
    
    /**
     * The work runs on the IO dispatcher. The outer catch covers failures outside the API call,
     * such as reading the config, and ends the job with no retry.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val progressData = VideoProgressData.fromWorkData(inputData)
            // Without progress data there is nothing to resend, so the job fails at once with an
            // error output instead of retrying.
            if (progressData == null) {
                return@withContext ListenableWorker.Result.failure(
                    workDataOf("error" to "Invalid video progress data")
                )
            }
            
            DebugLogger.log("Processing video progress: ${progressData.videoViewSec}s/${progressData.videoDurationSec}s, attempt: ${progressData.attemptCount}")
            
            // Get Config from InputData
            val config = BaseAdTracker.getConfigFromWorkData(inputData)
            val registerEvent = RegisterEvent(config)
            
            try {
                // Make actual API call for video progress tracking
                val result = registerEvent.registerVideoProgressEvent(
                    cliUbid = progressData.cliUbid,
                    uclid = progressData.uclid,
                    videoViewSec = progressData.videoViewSec,
                    videoDurationSec = progressData.videoDurationSec
                )
                
                // Any non-null result counts as success, and its content is not inspected.
                if (result != null) {
                    // Success case
                    DebugLogger.log("Video progress tracked successfully: ${progressData.videoViewSec}s/${progressData.videoDurationSec}s")
                    val successData = workDataOf(
                        "uclid" to progressData.uclid,
                        "video_view_sec" to progressData.videoViewSec,
                        "video_duration_sec" to progressData.videoDurationSec,
                        "result" to "success",
                        "attempt_count" to progressData.attemptCount
                    )
                    return@withContext ListenableWorker.Result.success(successData)
                } else {
                    // API failure - retry
                    return@withContext handleRetry(progressData)
                }
            } catch (e: Exception) {
                DebugLogger.log("Video progress tracking failed: ${e.message}")
                // An exception from the API call takes the same retry path as a null result.
                return@withContext handleRetry(progressData)
            }
            
        } catch (e: Exception) {
            DebugLogger.log("Worker execution failed: ${e.message}")
            return@withContext ListenableWorker.Result.failure(
                workDataOf("error" to "Worker execution failed: ${e.message}")
            )
        }
    }
    
    
    /**
     * Handle retry logic with exponential backoff
     */
    private fun handleRetry(progressData: VideoProgressData): ListenableWorker.Result {
        // The original progressData is still used in the give-up output below, so the
        // attempt_count reported there is the value from before this increment.
        val updatedProgressData = progressData.incrementAttempt()
        
        if (updatedProgressData.shouldRetry()) {
            DebugLogger.log("Scheduling retry ${updatedProgressData.attemptCount}/${updatedProgressData.maxRetries} for video progress")
            
            // Calculate exponential backoff delay
            val delaySeconds = calculateBackoffDelay(updatedProgressData.attemptCount)
            
            // Schedule retry work with proper input data
            scheduleRetryWork(Data.Builder().putAll(inputData).putAll(updatedProgressData.toWorkData()).build(), delaySeconds)
            
            // The retry input merges the original inputData first and the updated progress data
            // second, so the config keys carry over and the progress keys, such as the attempt
            // count, take the new values. This run returns failure because the retry lives on as
            // its own enqueued request.
            return ListenableWorker.Result.failure()
        } else {
            DebugLogger.log("Max retries exceeded for video progress. Giving up.")
            
            val errorData = workDataOf(
                "error" to "Max retries exceeded for video progress tracking",
                "uclid" to progressData.uclid,
                "video_view_sec" to progressData.videoViewSec,
                "video_duration_sec" to progressData.videoDurationSec,
                "attempt_count" to progressData.attemptCount
            )
            
            // At this point no further work is enqueued, so the chain of retries ends here.
            return ListenableWorker.Result.failure(errorData)
        }
    }
    
    /**
     * Calculate exponential backoff delay
     */
    private fun calculateBackoffDelay(attemptCount: Int): Long {
        // Exponential backoff: 2^attemptCount seconds, max 5 minutes
        val delaySeconds = minOf(
            Math.pow(2.0, attemptCount.toDouble()).toLong(),
            300L
        )
        
        // The delay doubles with each attempt up to a cap. For example, attempt 3 gives 2^3 = 8
        // seconds, while attempt 9 gives 512, which is capped at 300.
        DebugLogger.log("Calculated backoff delay: ${delaySeconds}s for attempt $attemptCount")
        return delaySeconds
    }
    
    /**
     * Schedule retry work with exponential backoff
     */
    private fun scheduleRetryWork(inputData: Data, delaySeconds: Long) {
        try {
            // The retry runs the same worker class, waits for the backoff delay, runs only when a
            // network is connected, and is tagged so that all such requests can be found together.
            val retryWorkRequest = OneTimeWorkRequestBuilder<VideoProgressTrackingWorker>()
                .setInputData(inputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag("video_progress_tracking")
                .build()
            
            WorkManager.getInstance(applicationContext).enqueue(retryWorkRequest)
            
            DebugLogger.log("Retry work scheduled with ${delaySeconds}s delay")
            
        } catch (e: Exception) {
            // A failure to enqueue is only logged, and the caller still returns failure, so the
            // retry chain stops here without notice.
            DebugLogger.log("Failed to schedule retry work: ${e.message}")
        }
    }
}
