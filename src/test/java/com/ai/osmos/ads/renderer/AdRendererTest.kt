/*
 * Checks that the ad renderer turns each ad unit's response into the typed ad the caller reads
 * under the "ad" key. A banner gives one ImageAd or VideoAd, a carousel gives one CarouselAd with
 * its cards, a multi-ad carousel gives a list of MultiAd, and a unit with no ads gives an empty
 * map. Each test fetches through the rule's SDK, then checks the parsed fields and the query the
 * renderer sent, read back from the recorded /v2/bsda hits.
 */
package com.ai.osmos.ads.renderer

import com.ai.osmos.AdPlatformRule
import com.ai.osmos.CLI_UBID
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRendererTest {
    @get:Rule
    val platform = AdPlatformRule()

    /**
     * A getter, so platform.sdk is read on each use during a test rather than once when the test
     * class is constructed.
     */
    private val renderer get() = platform.sdk.adRenderer()

    @Test
    fun bannerGivesOneImageOrVideoAd() = runBlocking {
        val image = renderer.fetchBannerAdsWithAu(CLI_UBID, "home", "banner_image", emptyList(), platform.errors)!!["ad"] as ImageAd
        assertEquals(platform.stub.url("/creatives/ad.png"), image.elements.value)
        assertEquals(CLI_UBID, image.cliUbid)

        val video = renderer.fetchBannerAdsWithAu(CLI_UBID, "home", "banner_video", emptyList(), platform.errors)!!["ad"] as VideoAd
        assertEquals(platform.stub.url("/creatives/ad.wav"), video.elements.value)
        assertEquals(1, video.elements.videoProgressSec)
        // last() because two banner fetches ran here; the test expects a banner call to ask for
        // one product although no count was passed.
        assertEquals(listOf("1"), platform.stub.hits("/v2/bsda").last().query["product_count"])
    }

    @Test
    fun carouselGivesOneAdWithItsCards() = runBlocking {
        val carousel = renderer.fetchCarouselAdWithAu(CLI_UBID, "home", "carousel", emptyList(), platform.errors)!!["ad"] as CarouselAd

        val cards = carousel.elements.carouselCards
        // Cards keep the response order: two image cards, then two video cards.
        assertEquals(listOf("IMAGE", "IMAGE", "VIDEO", "VIDEO"), cards.map { it.media.type })
        assertTrue(cards.all { it.destinationUrl.isNotEmpty() })
    }

    @Test
    fun multiAdCarouselGivesTheListOfAds() = runBlocking {
        val answer = renderer.fetchMultiAdCarouselWithAu(CLI_UBID, "home", "multi_ad", 3, emptyList(), platform.errors)!!

        @Suppress("UNCHECKED_CAST")
        val ads = answer["ad"] as List<MultiAd>
        assertEquals(listOf("IMAGE", "IMAGE", "VIDEO"), ads.map { it.elements.type })
        // single() because one request serves all three ads, and the count of 3 passed to the
        // fetch arrives as product_count "3".
        assertEquals(listOf("3"), platform.stub.hits("/v2/bsda").single().query["product_count"])
    }

    @Test
    fun noAdForTheUnitGivesAnEmptyMap() = runBlocking {
        // An unknown unit is not treated as an error: the test expects an empty map back and no
        // code sent to the error callback.
        val answer = renderer.fetchBannerAdsWithAu(CLI_UBID, "home", "no_such_unit", emptyList(), platform.errors)

        assertEquals(emptyMap<String, Any>(), answer)
        assertTrue(platform.errors.codes.isEmpty())
    }
}
