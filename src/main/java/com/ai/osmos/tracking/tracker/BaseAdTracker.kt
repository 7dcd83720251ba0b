/*
 * Builds one-time WorkManager requests whose input is the event's Data with five config values
 * added under config_ prefixed keys. It also gives workers the reverse step to rebuild a Config.
 * putConfigInWorkData and getConfigFromWorkData must stay in step on keys and types, because a
 * worker sees only what was written.
 */
package com.ai.osmos.tracking.tracker

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ai.osmos.core.Config
import com.ai.osmos.utils.logging.DebugLogger

/**
 * Hands tracking work to WorkManager. The workers run without the SDK instance, so each request
 * carries the config in its input data beside the event's own values.
 */
abstract class BaseAdTracker(protected val context: Context, protected val config: Config) {

    /**
     * A failure here is logged and dropped, so the tracking call does not throw for it. Examples
     * are WorkManager not being initialised, or the input going over WorkManager's Data size
     * limit.
     */
    protected fun enqueue(workerClass: Class<out ListenableWorker>, eventData: Data, tag: String) {
        try {
            val request = OneTimeWorkRequest.Builder(workerClass)
                .setInputData(putConfigInWorkData(eventData, config))
                .addTag(tag)
                .build()
            // Passing the application context means the request does not hold on to an Activity
            // context.
            WorkManager.getInstance(context.applicationContext).enqueue(request)
        } catch (e: Exception) {
            DebugLogger.log("Failed to enqueue $tag: ${e.message}")
        }
    }

    companion object {
        private const val KEY_CLIENT_ID = "config_client_id"
        private const val KEY_DEBUG = "config_debug"
        private const val KEY_DISPLAY_ADS_HOST = "config_display_ads_host"
        private const val KEY_PRODUCT_ADS_HOST = "config_product_ads_host"
        private const val KEY_EVENT_TRACKING_HOST = "config_event_tracking_host"

        fun putConfigInWorkData(data: Data, config: Config): Data {
            // Event values go in first and config values after, so on a shared key the config
            // would win. The config_ prefix keeps the two apart from keys like uclid.
            return Data.Builder()
                .putAll(data)
                .putString(KEY_CLIENT_ID, config.clientId)
                .putBoolean(KEY_DEBUG, config.debug)
                .putString(KEY_DISPLAY_ADS_HOST, config.displayAdsHost)
                .putString(KEY_PRODUCT_ADS_HOST, config.productAdsHost)
                .putString(KEY_EVENT_TRACKING_HOST, config.eventTrackingHost)
                .build()
        }

        /**
         * Throws when the data holds no client id or event tracking host.
         */
        fun getConfigFromWorkData(data: Data): Config {
            // Absent display and product hosts become empty strings and an absent debug flag
            // becomes false. requireNotNull throws IllegalArgumentException for the two required
            // values.
            return Config(
                clientId = requireNotNull(data.getString(KEY_CLIENT_ID)) { "No client id in work data" },
                debug = data.getBoolean(KEY_DEBUG, false),
                displayAdsHost = data.getString(KEY_DISPLAY_ADS_HOST).orEmpty(),
                productAdsHost = data.getString(KEY_PRODUCT_ADS_HOST).orEmpty(),
                eventTrackingHost = requireNotNull(data.getString(KEY_EVENT_TRACKING_HOST)) {
                    "No event tracking host in work data"
                }
            )
        }
    }
}
