/*
 * Maps each tracking call to one event data class and one worker. The data starts at attempt 0
 * with the default cap of 3, is turned into WorkManager Data, and goes to enqueue. Each event kind
 * gets a fixed tag, which lets WorkManager find or cancel all requests of that kind together.
 */
package com.ai.osmos.tracking.tracker

import android.content.Context
import com.ai.osmos.core.Config
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.data.AdClickData
import com.ai.osmos.tracking.data.ImpressionData
import com.ai.osmos.tracking.data.VideoActionData
import com.ai.osmos.tracking.data.VideoProgressData
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker

/**
 * The SDK's tracker: each event becomes one request for its worker, which sends it and retries.
 */
class AdTracker(context: Context, config: Config) : BaseAdTracker(context, config), AdTrackerInterface {

    override fun trackImpression(uclid: String, cliUbid: String) {
        // No position is passed here, so impressions from this method always go out with position
        // 0.
        enqueue(ImpressionTrackingWorker::class.java, ImpressionData(uclid, cliUbid).toWorkData(), "impression_tracking")
    }

    override fun trackAdClick(uclid: String, cliUbid: String) {
        enqueue(AdClickTrackingWorker::class.java, AdClickData(uclid, cliUbid).toWorkData(), "ad_click_tracking")
    }

    override fun videoProgressEvent(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
        enqueue(
            VideoProgressTrackingWorker::class.java,
            VideoProgressData(uclid, cliUbid, videoViewSec, videoDurationSec).toWorkData(),
            "video_progress_tracking"
        )
    }

    override fun videoActionClick(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        // The enum's name is what gets stored, and it is what VideoActionData.fromWorkData checks
        // against the entries.
        enqueue(
            VideoActionTrackingWorker::class.java,
            VideoActionData(uclid, cliUbid, actionType.name, videoViewSec).toWorkData(),
            "video_action_tracking"
        )
    }
}
