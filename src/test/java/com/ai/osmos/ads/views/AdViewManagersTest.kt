/*
 * Runs each view manager the SDK hands out (banner, interstitial, carousel, multi-ad carousel and
 * picture-in-picture) on a Robolectric activity, with ads fetched through the renderer. Each test
 * checks what appears on screen, which player plays which URI, which events and clicks are posted,
 * and how the view closes. Helpers walk the view tree to find ImageViews and PlayerViews, read a
 * carousel's cards from its scroll row, and count recorded /events bodies by event name. The last
 * test gives every manager empty or unsuitable data and expects null, one NO_AD_AVAILABLE code per
 * call and nothing added to the content view.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.AdPlatformRule
import com.ai.osmos.CLI_UBID
import com.ai.osmos.ads.views.managers.MultiAdCarouselSettings
import com.ai.osmos.ads.views.managers.PIPAdSettings
import com.ai.osmos.initTestWorkManager
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.waitUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdViewManagersTest {
    @get:Rule
    val platform = AdPlatformRule()

    private lateinit var activity: Activity
    private val clicks = mutableListOf<Map<String, Any>>()
    /**
     * Shared click listener: every map a view reports is appended to clicks, in click order.
     */
    private val onClick: (Map<String, Any>) -> Unit = { clicks.add(it) }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initTestWorkManager(activity)
    }

    /**
     * Blocking fetch of one ad unit's data, in the map form the view managers take.
     */
    private fun banner(adUnit: String) = runBlocking {
        platform.sdk.adRenderer().fetchBannerAdsWithAu(CLI_UBID, "home", adUnit, emptyList(), platform.errors)
    }

    /**
     * Depth-first list of this view and all its descendants, each parent before its children. A
     * plain View gives just itself.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /**
     * Reads a carousel's cards from the layout root, then the HorizontalScrollView at child 0,
     * then the row inside it. It throws ClassCastException if the layout differs.
     */
    private fun cards(view: View): List<View> {
        val row = ((view as ViewGroup).getChildAt(0) as HorizontalScrollView).getChildAt(0) as ViewGroup
        return (0 until row.childCount).map { row.getChildAt(it) }
    }

    private fun eventCount(name: String) =
        platform.stub.hits("/events").count { JSONObject(it.body).getString("event_name") == name }

    /**
     * Finds the single PlayerView under view, waits until its player is playing, and returns it as
     * an ExoPlayer.
     */
    private fun playing(view: View): ExoPlayer {
        val playerView = view.all<PlayerView>().single()
        waitUntil { playerView.player?.isPlaying == true }
        return playerView.player as ExoPlayer
    }

    /**
     * URI of the item loaded in the player; it throws if nothing is loaded.
     */
    private fun ExoPlayer.uri() = currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun bannerShowsTheImageAndTracksIt() {
        val view = platform.sdk.bannerAdView().showBannerAd(activity, banner("banner_image"), CLI_UBID, adClickListener = onClick)!!
        activity.setContentView(view)
        val image = view.all<ImageView>().single()

        waitUntil { image.drawable != null && eventCount("impression") == 1 }
        image.performClick()
        waitUntil { platform.stub.hits("/aclick").size == 1 }
        // The uclid the test expects the banner_image unit to carry, both in the callback map and
        // in the /aclick query.
        assertEquals("u-banner-image-1", clicks.single()["uclid"])
        assertEquals(listOf("u-banner-image-1"), platform.stub.hits("/aclick").single().query["uclid"])
    }

    @Test
    fun interstitialCoversTheAppAndClosesAfterCloseButtonSec() {
        val adData = banner("banner_video")
        // The interstitial attaches itself to the activity's content view, so no setContentView
        // call is made here.
        val overlay = platform.sdk.interstitialAdView().showInterstitialAd(activity, adData, CLI_UBID, onClick)!!
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertEquals(content, overlay.parent)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.layoutParams.width)

        val player = playing(overlay)
        assertEquals(platform.stub.url("/creatives/ad.wav"), player.uri())
        // Child 1 of the overlay is the close button. It starts GONE and must turn VISIBLE with no
        // action from the test.
        val close = (overlay as ViewGroup).getChildAt(1) as ImageButton
        assertEquals(View.GONE, close.visibility)
        waitUntil { close.visibility == View.VISIBLE }
        overlay.all<PlayerView>().single().performClick()
        waitUntil { platform.stub.hits("/aclick").size == 1 && eventCount("impression") == 1 }
        assertEquals("u-banner-video-1", clicks.single()["uclid"])

        // Closing removes the overlay from its parent and releases its player.
        close.performClick()
        assertNull(overlay.parent)
        assertTrue(player.isReleased)
    }

    @Test
    fun carouselShowsItsCardsAndReportsTheCardClicked() {
        val adData = runBlocking {
            platform.sdk.adRenderer().fetchCarouselAdWithAu(CLI_UBID, "home", "carousel", emptyList(), platform.errors)
        }
        val view = platform.sdk.carouselAdView().showCarouselAd(activity, adData, CLI_UBID, adClickListener = onClick)!!
        activity.setContentView(view)
        // Image cards are ImageViews, two of them. Each video card is a FrameLayout holding its
        // own player and mute button.
        val images = cards(view).filterIsInstance<ImageView>()
        assertEquals(2, images.size)
        val videos = cards(view).filterIsInstance<FrameLayout>()
        // Waits for each video card's player to play, in card order.
        val players = videos.map { playing(it) }
        assertEquals(platform.stub.url("/creatives/ad.wav"), players[0].uri())
        waitUntil { images.all { it.drawable != null } }

        // Clicking the second image card and then the first video card reports each card's own
        // destination_url under elements, in click order.
        images[1].performClick()
        videos[0].performClick()
        assertEquals(
            listOf("https://shop.example/p/2", "https://shop.example/p/3"),
            clicks.map { (it["elements"] as Map<*, *>)["destination_url"] }
        )
        // Two clicks give two /aclick hits; impressions are only required to be at least one, not
        // an exact count.
        waitUntil { platform.stub.hits("/aclick").size == 2 && eventCount("impression") >= 1 }

        // Each video card's mute button toggles that card alone.
        val muteButtons = videos.map { it.getChildAt(1) as ImageButton }
        // Robolectric records the resource id each drawable was created from, which tells the mute
        // and unmute icons apart.
        fun icons() = muteButtons.map { shadowOf(it.drawable).createdFromResId }
        val iconsBefore = icons()
        muteButtons[0].performClick()
        // One click on the first card's button leaves the volumes at 1 and 0, and only that
        // button's icon changes.
        assertEquals(listOf(1f, 0f), players.map { it.volume })
        assertNotEquals(iconsBefore[0], icons()[0])
        assertEquals(iconsBefore[1], icons()[1])
    }

    @Test
    fun multiAdCarouselShowsEachAdSideBySide() {
        val adData = runBlocking {
            platform.sdk.adRenderer().fetchMultiAdCarouselWithAu(CLI_UBID, "home", "multi_ad", 3, emptyList(), platform.errors)
        }
        // Cards of 100 by 80. Here the error callback travels inside the settings rather than as
        // an argument.
        val settings = MultiAdCarouselSettings(width = 100, height = 80, errorCallback = platform.errors)
        val view = platform.sdk.multiAdCarouselView().showMultiAdCarousel(activity, adData, CLI_UBID, settings, onClick)!!
        activity.setContentView(view)

        val images = cards(view).filterIsInstance<ImageView>()
        assertEquals(2, images.size)
        assertEquals(platform.stub.url("/creatives/ad.wav"), playing(view).uri())
        // Three impressions, one for each of the three ads.
        waitUntil { images.all { it.drawable != null } && eventCount("impression") == 3 }
        images[0].performClick()
        waitUntil { platform.stub.hits("/aclick").size == 1 }
        assertEquals("u-multi-1", clicks.single()["uclid"])
        // No error code from any of the three ads, the video included.
        assertTrue(platform.errors.codes.isEmpty())
    }

    @Test
    fun pipFloatsAtItsCoordinatesAndCloses() {
        // The PIP window's params are read as FrameLayout.LayoutParams below, so the activity's
        // content is set to a FrameLayout first.
        activity.setContentView(FrameLayout(activity))
        val settings = PIPAdSettings(coordinates = Coordinates(10, 20), errorCallback = platform.errors)
        val window = platform.sdk.pipAdView().showPIPAd(activity, banner("banner_video"), CLI_UBID, settings, onClick)!!

        val params = window.layoutParams as FrameLayout.LayoutParams
        // Coordinates and width are in dp. At density 2, (10, 20) gives margins of 20 and 40 px,
        // and the expected width of 180 dp gives 360 px.
        val density = activity.resources.displayMetrics.density
        assertEquals((10 * density).toInt(), params.leftMargin)
        assertEquals((20 * density).toInt(), params.topMargin)
        assertEquals((180 * density).toInt(), params.width)
        val player = playing(window)
        assertEquals(platform.stub.url("/creatives/ad.wav"), player.uri())
        window.all<PlayerView>().single().performClick()
        waitUntil { platform.stub.hits("/aclick").size == 1 && eventCount("impression") == 1 }
        assertEquals("u-banner-video-1", clicks.single()["uclid"])

        (window as ViewGroup).getChildAt(1).performClick()
        // Clicking child 1 of the PIP window closes it: the window leaves its parent and its
        // player is released.
        assertNull(window.parent)
        assertTrue(player.isReleased)
    }

    @Test
    fun noAdReachesTheErrorCallbackAndShowsNothing() {
        val sdk = platform.sdk
        val errors = platform.errors
        val noAd = emptyMap<String, Any>()
        assertNull(sdk.bannerAdView().showBannerAd(activity, noAd, CLI_UBID, errorCallback = errors))
        assertNull(sdk.interstitialAdView().showInterstitialAd(activity, noAd, CLI_UBID, errorCallback = errors))
        // The carousel and PIP managers are given banner_image data, which the test expects them
        // to treat as no ad.
        assertNull(sdk.carouselAdView().showCarouselAd(activity, banner("banner_image"), CLI_UBID, errorCallback = errors))
        assertNull(sdk.multiAdCarouselView().showMultiAdCarousel(activity, noAd, CLI_UBID, MultiAdCarouselSettings(errorCallback = errors)))
        assertNull(sdk.pipAdView().showPIPAd(activity, banner("banner_image"), CLI_UBID, PIPAdSettings(errorCallback = errors)))

        // Five calls give five NO_AD_AVAILABLE codes, in call order.
        assertEquals(List(5) { OsmosError.NO_AD_AVAILABLE.code }, errors.codes)
        assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }
}
