/*
 * Drives ImageLoader against a real ImageView in a Robolectric activity, using a banner ad fetched
 * through the SDK. A PNG or GIF must end up as the view's drawable. The PNG must also post one
 * impression to /events, and a click must reach both the app's callback and /aclick with the ad's
 * uclid. An SVG must be refused with UNSUPPORTED_IMAGE_FORMAT and leave no drawable. Loading
 * finishes after loadImage returns, so each check waits with waitUntil instead of asserting at
 * once.
 */
package com.ai.osmos.ads.renderer.loaders

import android.app.Activity
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import com.ai.osmos.AdPlatformRule
import com.ai.osmos.CLI_UBID
import com.ai.osmos.initTestWorkManager
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.tracking.tracker.AdTracker
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {
    @get:Rule
    val platform = AdPlatformRule()

    private lateinit var activity: Activity
    private lateinit var loader: ImageLoader
    /**
     * Every map the loader hands to its click callback, so a test can compare it with what was
     * posted.
     */
    private val clicks = mutableListOf<Map<String, Any>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Runs before AdTracker is built, since AdTrackerTest shows the tracker's events go out as
        // WorkManager work.
        initTestWorkManager(activity)
        loader = ImageLoader(CoroutineScope(Dispatchers.Main), AdTracker(activity, platform.config()))
        loader.setErrorCallback(platform.errors)
    }

    /**
     * Fetches the ad for adUnit with a blocking call, puts a fresh 300 by 250 ImageView on screen
     * and starts the load. The click callback appends to clicks. The image itself arrives later.
     */
    private fun show(adUnit: String): Pair<ImageAd, ImageView> {
        val ad = runBlocking {
            platform.sdk.adRenderer().fetchBannerAdsWithAu(CLI_UBID, "home", adUnit, emptyList(), platform.errors)
        }!!["ad"] as ImageAd
        val view = ImageView(activity)
        activity.setContentView(view, LayoutParams(300, 250))
        loader.loadImage(ad, view, CLI_UBID, false) { clicks.add(it) }
        return ad to view
    }

    @Test
    fun pngIsShownAndItsImpressionAndClickTracked() {
        val (ad, view) = show("banner_image")
        waitUntil { view.drawable != null }
        // Exactly one /events hit is expected before the click: the impression, whose event_name
        // is checked at the end.
        waitUntil { platform.stub.hits("/events").size == 1 }

        view.performClick()
        waitUntil { platform.stub.hits("/aclick").size == 1 }
        assertEquals(ad.uclid, clicks.single()["uclid"])
        assertEquals(listOf(ad.uclid), platform.stub.hits("/aclick").single().query["uclid"])
        assertEquals("impression", org.json.JSONObject(platform.stub.hits("/events").single().body).getString("event_name"))
    }

    @Test
    fun gifIsShown() {
        val (_, view) = show("banner_gif")
        waitUntil { view.drawable != null }
    }

    @Test
    fun svgReachesTheErrorCallback() {
        val (_, view) = show("svg_banner")
        // The error reaches the callback set in setUp and is the only code recorded; the view is
        // left without a drawable.
        waitUntil { platform.errors.codes.isNotEmpty() }
        assertEquals(listOf(OsmosError.UNSUPPORTED_IMAGE_FORMAT.code), platform.errors.codes)
        assertNull(view.drawable)
    }
}
