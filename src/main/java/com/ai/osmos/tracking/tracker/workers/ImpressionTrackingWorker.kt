/*
 * Runs one background attempt to report an ad impression, including its position, and enqueues a
 * delayed new attempt when it fails. doWork parses ImpressionData and the config from the input
 * and calls registerAdImpressionEvent, succeeding on any non-null result. A null result or any
 * exception goes to handleRetry. That method increments the count, picks a 2^n-second delay capped
 * at 300 s and enqueues a fresh ImpressionTrackingWorker with the merged input data.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ai.osmos.tracking.data.ImpressionData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.BaseAdTracker
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.logging.DebugLogger
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class ImpressionTrackingWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Handle retry logic for failed impression tracking
     */
    private fun handleRetry(impressionData: ImpressionData): Result {
        // Only the incremented copy is checked against the retry limit and written into the
        // follow-up input.
        val updatedImpressionData = impressionData.incrementAttempt()

        // On duplicate keys the later putAll wins, so the new count replaces the old one while
        // config keys are kept. This run itself still reports failure.
        return if (updatedImpressionData.shouldRetry()) {
            DebugLogger.log("Scheduling retry ${updatedImpressionData.attemptCount}/${updatedImpressionData.maxRetries} for impression: ${impressionData.uclid}")

            // Calculate backoff delay: 2^attemptCount seconds, capped at 5 minutes
            val delaySeconds = calculateBackoffDelay(updatedImpressionData.attemptCount)

            // Schedule retry work
            scheduleRetryWork(Data.Builder().putAll(inputData).putAll(updatedImpressionData.toWorkData()).build(), delaySeconds)

            Result.failure()
        } else {
            DebugLogger.log("Max retries exceeded for impression: ${impressionData.uclid}. Giving up.")
            // Once shouldRetry refuses, the work ends with no output data and nothing further is
            // queued.
            Result.failure()
        }
    }

    /**
     * Calculate exponential backoff delay: 2^attemptCount seconds, capped at 5 minutes
     */
    private fun calculateBackoffDelay(attemptCount: Int): Long {
        // For example, count 4 gives 16 s; counts of 9 and up exceed 300 and are capped.
        val baseDelay = 2.0.pow(attemptCount.toDouble()).toLong()
        val maxDelay = 5 * 60L // 5 minutes in seconds
        val delay = minOf(baseDelay, maxDelay)

        DebugLogger.log(Constants.LOG_TAG, "Calculated backoff delay: ${delay}s for attempt $attemptCount")
        return delay
    }

    /**
     * Schedule retry work with exponential backoff
     */
    private fun scheduleRetryWork(inputData: Data, delaySeconds: Long) {
        try {
            // Requires a connected network and tags the request so it can be found by
            // "impression_tracking".
            val retryWork = OneTimeWorkRequestBuilder<ImpressionTrackingWorker>()
                .setInputData(inputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag("impression_tracking")
                .build()

            WorkManager.getInstance(applicationContext).enqueue(retryWork)

            DebugLogger.log("Retry work scheduled with ${delaySeconds}s delay")
        } catch (e: Exception) {
            // A failed enqueue is only logged, which ends retries for this impression.
            DebugLogger.log("Failed to schedule retry work: ${e.message}")
        }
    }

    override suspend fun doWork(): Result {
        return try {
            // Parse ImpressionData directly from input data
            val impressionData = ImpressionData.fromWorkData(inputData)
                ?: return Result.failure()

            // The displayed attempt number is attemptCount + 1, e.g. "attempt 1/3" when the stored
            // count is 0.
            DebugLogger.log("Processing impression: ${impressionData.uclid} (attempt ${impressionData.attemptCount + 1}/${impressionData.maxRetries})")

            // Get config using the centralized method
            val config = BaseAdTracker.getConfigFromWorkData(inputData)

            // The config read and this construction sit inside the try. Errors in either are
            // caught below and go through handleRetry rather than failing outright.
            val registerEvent = RegisterEvent(config)

            // Register ad impression event
            val result = registerEvent.registerAdImpressionEvent(
                cli_ubid = impressionData.cliUbid,
                uclid = impressionData.uclid,
                paf = impressionData.position
            )

            if (result != null) {
                DebugLogger.log("Impression tracked successfully: ${impressionData.uclid}")
                // Success carries no output data.
                Result.success()
            } else {
                // Retry case
                handleRetry(impressionData)
            }
        } catch (e: Exception) {
            // Try to handle retry if we have impression data
            val impressionData = ImpressionData.fromWorkData(inputData)
            // The input is parsed again because the value from the try block is out of scope here.
            // Unparseable input fails without retry.
            if (impressionData != null) {
                handleRetry(impressionData)
            } else {
                Result.failure()
            }
        }
    }
}
