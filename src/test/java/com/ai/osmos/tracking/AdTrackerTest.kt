/*
 * Checks AdTracker, whose calls return at once and leave the posting to WorkManager work. One test
 * sends one event of each kind and waits for all of them at the stub. The other makes /aclick fail
 * and steps the click work through its retries with WorkManager's test driver. initTestWorkManager
 * in setUp runs before the tracker is built.
 */
package com.ai.osmos.tracking

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.AdPlatformRule
import com.ai.osmos.CLI_UBID
import com.ai.osmos.initTestWorkManager
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.AdTracker
import com.ai.osmos.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdTrackerTest {
    @get:Rule
    val platform = AdPlatformRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var tracker: AdTracker

    @Before
    fun setUp() {
        initTestWorkManager(context)
        tracker = AdTracker(context, platform.config())
    }

    /**
     * All click work tagged ad_click_tracking. The test expects one entry per attempt, so the list
     * grows with each retry.
     */
    private fun clickWork(): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosByTag("ad_click_tracking").get()

    @Test
    fun workersPostEachEvent() {
        tracker.trackAdClick("u-1", CLI_UBID)
        tracker.trackImpression("u-1", CLI_UBID)
        tracker.videoProgressEvent("u-1", CLI_UBID, 3f, 9f)
        tracker.videoActionClick("u-1", CLI_UBID, VideoActionType.UNMUTE, 5f)

        // The click goes to /aclick; impression, progress and action all go to /events.
        waitUntil { platform.stub.hits("/aclick").size == 1 && platform.stub.hits("/events").size == 3 }
        assertEquals(listOf("u-1"), platform.stub.hits("/aclick").single().query["uclid"])
        val bodies = platform.stub.hits("/events").map { JSONObject(it.body) }
        assertEquals(
            setOf("impression", "video_progress", "video_action"),
            bodies.map { it.getString("event_name") }.toSet()
        )
        assertEquals("UNMUTE", bodies.single { it.getString("event_name") == "video_action" }.getString("action_type"))
    }

    @Test
    fun aFailingClickIsRetriedWithItsConfigUntilMaxRetries() {
        platform.stub.failEvents = true
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!

        tracker.trackAdClick("u-2", CLI_UBID)
        // Two rounds. Each waits for attempt n to reach the stub and for a retry to be ENQUEUED,
        // then marks its delay and constraints met so it runs now.
        for (attempt in 1..2) {
            waitUntil { platform.stub.hits("/aclick").size == attempt && clickWork().any { it.state == WorkInfo.State.ENQUEUED } }
            val retry = clickWork().single { it.state == WorkInfo.State.ENQUEUED }
            driver.setInitialDelayMet(retry.id)
            driver.setAllConstraintsMet(retry.id)
        }

        // Three attempts in all, each ending FAILED.
        waitUntil { clickWork().size == 3 && clickWork().all { it.state == WorkInfo.State.FAILED } }
        assertEquals(3, platform.stub.hits("/aclick").size)
        assertEquals(listOf("u-2"), platform.stub.hits("/aclick").last().query["uclid"])
        // Only one attempt writes an error to its output, and it reports attempt_count 2; with
        // three attempts made, the count starts at 0.
        val last = clickWork().single { it.outputData.getString("error") != null }
        assertEquals(2, last.outputData.getInt("attempt_count", -1))
    }
}
