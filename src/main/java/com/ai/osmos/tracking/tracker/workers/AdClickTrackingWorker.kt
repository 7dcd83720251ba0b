/*
 * Runs one background attempt to report an ad click and, when it fails, queues a delayed follow-up
 * attempt of the same worker. doWork reads the config and AdClickData from the work input and
 * calls RegisterEvent.registerAdClickEvent. It treats a non-null result as success. A null result
 * or a thrown API error goes to handleRetry. That method bumps the attempt count, gets a delay
 * from calculateBackoffDelay and passes merged input data to scheduleRetryWork. Each retry is a
 * new one-time request, so the attempt count passes between runs only through the input data.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ai.osmos.core.Config
import com.ai.osmos.tracking.data.AdClickData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.BaseAdTracker
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.logging.DebugLogger
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker responsible for handling ad click tracking in the background.
 * This worker processes ad click data and sends it to the tracking server.
 */
class AdClickTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * TAG is used only by the Log.w and Log.e calls, and those run only when config.debug is set.
     */
    companion object {
        private const val TAG = "AdClickTrackingWorker"
    }

    /**
     * Handle retry logic for failed ad click tracking
     */
    private fun handleRetry(adClickData: AdClickData): Result {
        // The incremented copy, not the original, decides whether to retry and supplies the count
        // written into the next run's input.
        val updatedAdClickData = adClickData.incrementAttempt()

        // Keys from toWorkData are added after the original input, so the new attempt count
        // overrides the old one, while the config keys in inputData stay available to the next
        // run. This run still ends as failed; the follow-up attempt is the separately enqueued
        // request.
        return if (updatedAdClickData.shouldRetry()) {
            DebugLogger.log("Scheduling retry ${updatedAdClickData.attemptCount}/${updatedAdClickData.maxRetries} for ad click: ${adClickData.uclid}")

            // Calculate backoff delay: 2^attemptCount seconds, capped at 5 minutes
            val delaySeconds = calculateBackoffDelay(updatedAdClickData.attemptCount)

            // Schedule retry work
            scheduleRetryWork(Data.Builder().putAll(inputData).putAll(updatedAdClickData.toWorkData()).build(), delaySeconds)

            Result.failure()
        } else {
            DebugLogger.log("Max retries exceeded for ad click: ${adClickData.uclid}. Giving up.")

            // The output reports the count from before the increment, e.g. 2 when the incremented
            // count 3 was refused.
            val outputData = Data.Builder()
                .put("error", "Max retries exceeded for ad click tracking")
                .put("uclid", adClickData.uclid)
                .put("attempt_count", adClickData.attemptCount)
                .build()

            Result.failure(outputData)
        }
    }

    /**
     * Calculate exponential backoff delay: 2^attemptCount seconds, capped at 5 minutes
     */
    private fun calculateBackoffDelay(attemptCount: Int): Long {
        // For example, attempt 3 gives 8 s and attempt 8 gives 256 s. From attempt 9 on, 512 s or
        // more exceeds the cap, so 300 s is used.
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
            // The follow-up runs only once a network is connected. It carries the shared tag, so
            // all click attempts can be looked up or cancelled by that tag.
            val retryWork = OneTimeWorkRequestBuilder<AdClickTrackingWorker>()
                .setInputData(inputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag("ad_click_tracking")
                .build()

            WorkManager.getInstance(applicationContext).enqueue(retryWork)

            DebugLogger.log("Retry work scheduled with ${delaySeconds}s delay")
        } catch (e: Exception) {
            // Enqueue errors are only logged, so when this fails no further attempt is made for
            // that click.
            DebugLogger.log("Failed to schedule retry work: ${e.message}")
        }
    }

    /**
     * Runs on the IO dispatcher because the tracking call does network work. The config is read
     * before the outer try, so an exception from getConfigFromWorkData is not turned into a
     * failure Result here.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Get config from work data using the centralized method
        val config: Config = BaseAdTracker.getConfigFromWorkData(inputData)

        try {
            // Missing or unreadable click data ends the work without any retry, since there is
            // nothing to resend.
            val adClickData = AdClickData.fromWorkData(inputData)
                ?: return@withContext Result.failure(
                    Data.Builder()
                        .put("error", "Invalid ad click data")
                        .build()
                )

            if (config.debug) {
                DebugLogger.log("Processing ad click: ${adClickData.uclid}, attempt: ${adClickData.attemptCount}")
            }

            // Initialize RegisterEvent with config from WorkManager data
            val registerEvent = RegisterEvent(config)
            // This inner try sends API exceptions to handleRetry. The outer catch only sees errors
            // from parsing, logging or handleRetry itself, and those fail without a retry.
            try {

                // Call the ad click tracking API with all required parameters
                val result = registerEvent.registerAdClickEvent(
                    cli_ubid = adClickData.cliUbid,
                    uclid = adClickData.uclid
                )

                // Any non-null result counts as success; its contents are not inspected.
                if (result != null) {
                    // Success case - tracking completed successfully
                    DebugLogger.log("Ad click tracked successfully: ${adClickData.uclid}")

                    val resultData = Data.Builder()
                        .put("uclid", adClickData.uclid)
                        .put("result", "success")
                        .put("attempt_count", adClickData.attemptCount)
                        .build()

                    Result.success(resultData)
                } else {
                    // Handle retry for null results
                    handleRetry(adClickData)
                }
            } catch (apiException: Exception) {
                if (config.debug) {
                    Log.w(TAG, "Ad click tracking failed: ${apiException.message}")
                }
                handleRetry(adClickData)
            }
        } catch (e: Exception) {
            if (config.debug) {
                Log.e(TAG, "Worker execution failed: ${e.message}", e)
            }

            Result.failure(
                Data.Builder()
                    .put("error", "Worker execution failed: ${e.message}")
                    .build()
            )
        }
    }
}
