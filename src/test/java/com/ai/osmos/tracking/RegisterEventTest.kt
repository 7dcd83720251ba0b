/*
 * Checks that RegisterEvent's suspend calls have posted by the time they return: the hits are
 * checked right after the calls, with no waiting. Each of the four calls returns non-null when
 * delivery succeeds, and its values reach the stub. A failed delivery gives null after a single
 * request.
 */
package com.ai.osmos.tracking

import com.ai.osmos.AdPlatformRule
import com.ai.osmos.CLIENT_ID
import com.ai.osmos.CLI_UBID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterEventTest {
    @get:Rule
    val platform = AdPlatformRule()

    @Test
    fun eachEventReachesThePlatformWithItsValues() = runBlocking {
        val events = platform.sdk.registerEvent()
        assertNotNull(events.registerAdClickEvent(CLI_UBID, "u-click"))
        assertNotNull(events.registerAdImpressionEvent(CLI_UBID, "u-imp", 2))
        assertNotNull(events.registerVideoProgressEvent(CLI_UBID, "u-vid", 3f, 10f))
        assertNotNull(events.registerVideoActionEvent(CLI_UBID, "u-vid", 4f, "MUTE"))

        // Clicks travel as query parameters on /aclick; the other three events travel as JSON
        // bodies on /events.
        val click = platform.stub.hits("/aclick").single()
        assertEquals(listOf(CLIENT_ID), click.query["client_id"])
        assertEquals(listOf(CLI_UBID), click.query["cli_ubid"])
        assertEquals(listOf("u-click"), click.query["uclid"])

        val bodies = platform.stub.hits("/events").map { JSONObject(it.body) }
        // Bodies keep call order because each call completes before the next one starts.
        assertEquals(listOf("impression", "video_progress", "video_action"), bodies.map { it.getString("event_name") })
        assertEquals(listOf("u-imp", "u-vid", "u-vid"), bodies.map { it.getString("uclid") })
        // paf carries the 2 passed to the impression call.
        assertEquals(2, bodies[0].getInt("paf"))
        assertEquals(3.0, bodies[1].getDouble("video_view_sec"), 0.0)
        assertEquals(10.0, bodies[1].getDouble("video_duration_sec"), 0.0)
        assertEquals("MUTE", bodies[2].getString("action_type"))
        // For an action, the 4f given is sent as video_view_sec.
        assertEquals(4.0, bodies[2].getDouble("video_view_sec"), 0.0)
    }

    @Test
    fun aFailedDeliveryGivesNull() = runBlocking {
        platform.stub.failEvents = true

        assertNull(platform.sdk.registerEvent().registerAdImpressionEvent(CLI_UBID, "u-imp"))
        // A single hit: the failed delivery is not retried on this path.
        assertEquals(1, platform.stub.hits("/events").size)
    }
}
