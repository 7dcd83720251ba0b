/*
 * Checks JSONParsing.parseAdData on nested maps shaped response → data → ads, with each group
 * keyed by ad unit. The first test pins how each group's ads are typed. The second pins what
 * happens when a numeric field fails to parse partway through.
 */
package com.ai.osmos.utils.common

import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JSONParsingTest {

    /**
     * An ad map with uclid and au; elements is added only when given, so null gives an ad with no
     * elements.
     */
    private fun ad(uclid: String, elements: Map<String, Any>?) =
        mapOf("uclid" to uclid, "au" to "unit") + (elements?.let { mapOf("elements" to it) } ?: emptyMap())

    /**
     * linkedMapOf keeps the groups in the order given, which the second test relies on.
     */
    private fun response(vararg groups: Pair<String, List<Map<String, Any>>>) =
        mapOf("response" to mapOf("data" to mapOf("ads" to linkedMapOf(*groups))))

    @Test
    fun typeIsDecidedByListSizeThenCardsThenDeclaredType() {
        val image = mapOf("type" to "image", "value" to "a.png")
        val cards = mapOf("type" to "IMAGE", "carousel_cards" to listOf(mapOf("media" to image)))

        val parsed = JSONParsing.parseAdData(
            response(
                "multi" to listOf(ad("m1", image), ad("m2", cards), ad("n1", null)),
                "carousel" to listOf(ad("c1", cards)),
                "single" to listOf(ad("i1", image)),
                "unknown" to listOf(ad("u1", mapOf("type" to "AUDIO")))
            ),
            "user"
        )

        // A group with more than one ad gives MultiAds. n1, which has no elements, is dropped.
        assertEquals(listOf("m1", "m2"), parsed.getValue("multi").map { (it as MultiAd).uclid })
        // A carousel card without destination_url gets an empty string.
        assertEquals("", (parsed.getValue("carousel").single() as CarouselAd).elements.carouselCards.single().destinationUrl)
        assertEquals("user", (parsed.getValue("single").single() as ImageAd).cliUbid)
        // AUDIO is not a known type, so its group is kept but left empty.
        assertTrue(parsed.getValue("unknown").isEmpty())
    }

    @Test
    fun aBadNumberEndsTheParseKeepingEarlierGroups() {
        val good = mapOf("type" to "IMAGE", "value" to "a.png")
        val bad = mapOf("type" to "IMAGE", "value" to "b.png", "close_button_sec" to "soon")

        val parsed = JSONParsing.parseAdData(
            response("first" to listOf(ad("g1", good)), "second" to listOf(ad("b1", bad)), "third" to listOf(ad("g2", good))),
            "user"
        )

        // The bad close_button_sec in the second group ends the parse. Only the group before it
        // survives, and third is never reached.
        assertEquals(setOf("first"), parsed.keys)
    }
}
