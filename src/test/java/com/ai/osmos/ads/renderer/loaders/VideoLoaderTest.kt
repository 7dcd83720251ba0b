/*
 * Exercises VideoLoader with the banner video ad fetched once in setUp. The container the loader
 * builds holds a PlayerView at child 0 and a mute ImageButton at child 1. The first test checks
 * that the ad's URI plays muted, that each mute toggle changes the volume and is posted as a
 * video_action, and that progress, impression and click are posted. It also checks that
 * safeReleaseAllPlayers detaches and releases the player. The other tests check that a view taken
 * off screen can be collected and that an unreachable URL reports NETWORK_FAILURE.
 */
package com.ai.osmos.ads.renderer.loaders

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.AdPlatformRule
import com.ai.osmos.CLI_UBID
import com.ai.osmos.initTestWorkManager
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.tracking.tracker.AdTracker
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.waitUntil
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoLoaderTest {
    @get:Rule
    val platform = AdPlatformRule()

    private lateinit var activity: Activity
    private lateinit var loader: VideoLoader
    private lateinit var videoAd: VideoAd

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initTestWorkManager(activity)
        loader = VideoLoader(CoroutineScope(Dispatchers.Main), AdTracker(activity, platform.config()))
        loader.setErrorCallback(platform.errors)
        videoAd = runBlocking {
            platform.sdk.adRenderer().fetchBannerAdsWithAu(CLI_UBID, "home", "banner_video", emptyList(), platform.errors)
        }!!["ad"] as VideoAd
    }

    /**
     * Parses every recorded /events body as JSON and keeps those whose event_name equals name.
     */
    private fun eventsNamed(name: String) =
        platform.stub.hits("/events").map { JSONObject(it.body) }.filter { it.getString("event_name") == name }

    @Test
    fun videoPlaysWithMuteToggleProgressAndRelease() {
        val clicks = mutableListOf<Map<String, Any>>()
        val container = loader.createVideoView(activity, videoAd, false, 300, 250, CLI_UBID) { clicks.add(it) }
        activity.setContentView(container)
        // Child order as the loader builds it: player first, mute button second.
        val playerView = container.getChildAt(0) as PlayerView
        val muteButton = container.getChildAt(1) as ImageButton

        waitUntil { playerView.player?.isPlaying == true }
        val player = playerView.player as ExoPlayer
        assertEquals(videoAd.elements.value, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(View.VISIBLE, muteButton.visibility)
        // Playback starts at volume 0. The two clicks below take it to 1 and back to 0, giving one
        // UNMUTE and one MUTE action.
        assertEquals(0f, player.volume)
        muteButton.performClick()
        assertEquals(1f, player.volume)
        muteButton.performClick()
        assertEquals(0f, player.volume)
        // A click on the player is the ad click, later seen as one /aclick hit and one callback
        // map carrying the ad's uclid.
        playerView.performClick()

        // Exactly two actions from the two mute clicks. Progress events keep arriving while the
        // video plays, so at least two are awaited rather than an exact count.
        waitUntil { eventsNamed("video_action").size == 2 && eventsNamed("video_progress").size >= 2 }
        // Compared as a set, so the order in which the two action requests arrive is not checked.
        assertEquals(setOf("UNMUTE", "MUTE"), eventsNamed("video_action").map { it.getString("action_type") }.toSet())
        // The first progress event must report a duration of 4.0 seconds, the length the test
        // expects for the served creative.
        assertEquals(4.0, eventsNamed("video_progress").first().getDouble("video_duration_sec"), 0.0)
        waitUntil { eventsNamed("impression").size == 1 && platform.stub.hits("/aclick").size == 1 }
        assertEquals(videoAd.uclid, clicks.single()["uclid"])

        // After release, the view no longer holds a player and the player reports itself released.
        loader.safeReleaseAllPlayers()
        assertNull(playerView.player)
        assertTrue(player.isReleased)
    }

    @Test
    fun videoViewTakenOffTheScreenIsNotKeptByTheWindow() {
        // Nullable var so that the test's own strong reference can be dropped before collection is
        // checked.
        var container: FrameLayout? = loader.createVideoView(activity, videoAd, false, 300, 250, CLI_UBID)
        activity.setContentView(container)
        waitUntil { (container!!.getChildAt(0) as PlayerView).player?.isPlaying == true }
        // Only a weak reference to the PlayerView is kept. Once the view leaves the window,
        // players are released and container is nulled, the loop calls System.gc() until that
        // reference clears.
        val playerView = WeakReference(container!!.getChildAt(0))

        activity.setContentView(FrameLayout(activity))
        loader.safeReleaseAllPlayers()
        container = null
        waitUntil { System.gc(); playerView.get() == null }
    }

    @Test
    fun unreachableVideoReachesTheErrorCallback() {
        // A copy of the ad whose value points at port 1 on localhost, where the test expects the
        // connection to fail; every other field stays the same.
        val missing = videoAd.copy(elements = videoAd.elements.copy(value = "https://localhost:1/ad.wav"))
        activity.setContentView(loader.createVideoView(activity, missing, false, 300, 250, CLI_UBID) as FrameLayout)

        waitUntil { platform.errors.codes.isNotEmpty() }
        // first() because further codes may follow; only the first must be NETWORK_FAILURE.
        assertEquals(OsmosError.NETWORK_FAILURE.code, platform.errors.codes.first())
    }
}
