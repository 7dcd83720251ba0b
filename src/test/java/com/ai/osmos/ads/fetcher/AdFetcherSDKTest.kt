/*
 * Checks the ad fetcher against the stub server. Display, PLA and TPA requests must carry the
 * expected query or JSON body, and the stub's canned ads must come back under their keys. An
 * unreachable host must give an empty map and one error per call. Each test reads the stub's
 * recorded hits by path, and single() fails the test if that path was hit other than once.
 */
package com.ai.osmos.ads.fetcher

import com.ai.osmos.AdPlatformRule
import com.ai.osmos.CLIENT_ID
import com.ai.osmos.CLI_UBID
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.ContextTargeting
import com.ai.osmos.models.ads.CustomLabelTargeting
import com.ai.osmos.models.ads.GeoTargeting
import com.ai.osmos.models.ads.MerchandiseTargeting
import com.ai.osmos.models.ads.PlatformTargeting
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.OsmosError
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFetcherSDKTest {
    @get:Rule
    val platform = AdPlatformRule()

    /**
     * A getter rather than a field, because the rule builds the SDK in before, which runs after
     * this class is constructed.
     */
    private val fetcher get() = platform.sdk.adFetcherSDK()

    @Suppress("UNCHECKED_CAST")
    private fun adsOf(answer: Map<String, Any>): Map<String, List<Map<String, Any>>> {
        // Walks response.data.ads in the answer. Any other shape throws during the casts and fails
        // the test.
        val response = answer["response"] as Map<String, Any>
        return (response["data"] as Map<String, Any>)["ads"] as Map<String, List<Map<String, Any>>>
    }

    @Test
    fun displayAdsWithAuSendTheRequestAndTargeting() = runBlocking {
        val targeting = listOf(
            ContextTargeting().keyword("shoes"),
            GeoTargeting().storeIds(listOf("s1", "s2")).city("Pune"),
            MerchandiseTargeting().brands(listOf("acme")).skuId("sku-1"),
            CustomLabelTargeting().customLabels1(listOf("summer")),
            PlatformTargeting().device("mobile"),
            PlatformTargeting().device("web")
        )
        val answer = fetcher.fetchDisplayAdsWithAu(
            CLI_UBID, "home", 2, listOf("banner_image", "multi_ad"), targeting, platform.errors
        )

        val query = platform.stub.hits("/v2/bsda").single().query
        assertEquals(listOf(CLIENT_ID), query["client_id"])
        assertEquals(listOf(CLI_UBID), query["cli_ubid"])
        assertEquals(listOf("home"), query["page_type"])
        // Numbers arrive as query-string text, so a product count of 2 is "2".
        assertEquals(listOf("2"), query["product_count"])
        assertEquals(listOf("banner_image", "multi_ad"), query["au"])
        assertEquals(listOf("shoes"), query["f.keyword"])
        assertEquals(listOf("s1", "s2"), query["f.store_id"])
        assertEquals(listOf("Pune"), query["f.city"])
        assertEquals(listOf("acme"), query["f.brand"])
        assertEquals(listOf("sku-1"), query["f.sku_id"])
        assertEquals(listOf("summer"), query["f.custom_label_1"])
        assertEquals(listOf("web"), query["f.device"])

        val ads = adsOf(answer)
        // These counts come from the stub's canned answer for the two ad units.
        assertEquals(1, ads.getValue("banner_image").size)
        assertEquals(2, ads.getValue("multi_ad").size)
        assertTrue(platform.errors.codes.isEmpty())
    }

    @Test
    fun displayAdsWithPtAskByPageType() = runBlocking {
        val answer = fetcher.fetchDisplayAdsWithPt(CLI_UBID, "search", 1, errorCallback = platform.errors)

        val query = platform.stub.hits("/v2/bsda/pt").single().query
        assertEquals(listOf("search"), query["page_type"])
        // The page-type variant sends no au parameter at all.
        assertEquals(null, query["au"])
        assertEquals("VIDEO", (adsOf(answer).getValue("search").single()["elements"] as Map<*, *>)["type"])
    }

    @Test
    fun plaHelpersPostTheirPageTypeAndFilters() = runBlocking {
        val filters = { ProductAdsFilter().brands(listOf("acme")) }
        fetcher.fetchPlaSearchPageAds(CLI_UBID, "results", 2, "shoe", filters(), platform.errors)
        fetcher.fetchPlaHomePageAds(CLI_UBID, "landing", 2, errorCallback = platform.errors)
        fetcher.fetchPlaCategoryPageAds(CLI_UBID, "cat", 2, listOf("footwear"), errorCallback = platform.errors)
        fetcher.fetchPlaProductPageAds(CLI_UBID, "pdp", 2, listOf("sku-1"), errorCallback = platform.errors)
        val answer = fetcher.fetchPlaPurchasePageAds(CLI_UBID, "cart", 2, listOf("sku-2001"), errorCallback = platform.errors)

        val bodies = platform.stub.hits("/sda/v1").map { JSONObject(it.body) }
        // All five helpers post to one path, and the page_type in each body, in call order, tells
        // them apart.
        assertEquals(listOf("search", "home", "category", "product", "purchase"), bodies.map { it.getString("page_type") })
        bodies.forEach {
            assertEquals(CLIENT_ID, it.getString("client_id"))
            assertEquals(CLI_UBID, it.getString("cli_ubid"))
            assertEquals(2, it.getInt("product_count"))
        }
        // The search term lands in the filters as keywords, ahead of the given brands. Android's
        // JSONObject keeps insertion order, and these exact string checks depend on that.
        assertEquals("""{"keywords":["shoe"],"brands":["acme"]}""", bodies[0].getJSONObject("filters").toString())
        // With no filters given, the home body still carries an empty filters object.
        assertEquals("{}", bodies[1].getJSONObject("filters").toString())
        assertEquals("""{"categories":["footwear"]}""", bodies[2].getJSONObject("filters").toString())
        assertEquals("""{"sku_ids":["sku-1"]}""", bodies[3].getJSONObject("filters").toString())
        assertEquals(listOf("sku-2001"), adsOf(answer).getValue("cart").map { it["sku_id"] })
    }

    @Test
    fun tpaPageAdsPostTheSkuIds() = runBlocking {
        val answer = fetcher.fetchTpaPageAds(CLI_UBID, "pdp", 5, listOf("sku-1001", "sku-3001"), errorCallback = platform.errors)

        val body = JSONObject(platform.stub.hits("/sda/v1").single().body)
        // SKU ids go at the top level of the TPA body, not inside filters, and page_name holds the
        // page.
        assertEquals("""["sku-1001","sku-3001"]""", body.getJSONArray("sku_ids").toString())
        assertEquals("pdp", body.getString("page_name"))
        assertEquals(listOf("sku-1001", "sku-3001"), adsOf(answer).getValue("pdp").map { it["sku_id"] })
    }

    @Test
    fun unreachableHostReportsOnceAndGivesAnEmptyMap() = runBlocking {
        // Port 1 on localhost, where no server is expected, so every request from this SDK fails
        // to connect.
        val sdk = OsmosSDK.clientId(CLIENT_ID).displayAdsHost("localhost:1").build()

        val fetched = sdk.adFetcherSDK().fetchDisplayAdsWithAu(CLI_UBID, "home", 1, listOf("banner_image"), errorCallback = platform.errors)
        assertEquals(emptyMap<String, Any>(), fetched)
        assertEquals(listOf(OsmosError.NETWORK_FAILURE.code), platform.errors.codes)

        val rendered = sdk.adRenderer().fetchBannerAdsWithAu(CLI_UBID, "home", "banner_image", emptyList(), platform.errors)
        assertEquals(emptyMap<String, Any>(), rendered)
        // The renderer call reports its own failure, so the list now holds two codes, one per
        // failed call.
        assertEquals(2, platform.errors.codes.size)
    }
}
