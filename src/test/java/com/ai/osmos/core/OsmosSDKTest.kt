/*
 * Checks how OsmosSDK builds instances. The global instance exists only between
 * buildGlobalInstance and shutdown, a second buildGlobalInstance keeps the first, build() makes a
 * separate instance, and a missing client id throws IllegalStateException. It also checks that the
 * builder's error callback reaches the app when a view call passes none. tearDown shuts down after
 * every test, so no global instance carries over.
 */
package com.ai.osmos.core

import com.ai.osmos.AdPlatformRule
import com.ai.osmos.CLIENT_ID
import com.ai.osmos.CLI_UBID
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.logging.DebugLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OsmosSDKTest {
    @get:Rule
    val platform = AdPlatformRule()

    @After
    fun tearDown() = OsmosSDK.shutdown()

    @Test
    fun globalInstanceIsBuiltOnceAndDroppedOnShutdown() {
        assertThrows(IllegalStateException::class.java) { OsmosSDK.globalInstance() }

        OsmosSDK.clientId(CLIENT_ID).displayAdsHost(platform.stub.host).debug().buildGlobalInstance()
        val global = OsmosSDK.globalInstance()
        assertTrue(DebugLogger.isDebugEnabled)
        // A second global build is ignored: the same instance stays global, still using CLIENT_ID,
        // as the request below shows.
        OsmosSDK.clientId("ignored").buildGlobalInstance()
        assertSame(global, OsmosSDK.globalInstance())

        val standalone = OsmosSDK.clientId("standalone").build()
        assertNotSame(global, standalone)
        assertSame(global, OsmosSDK.globalInstance())
        // Building the standalone instance without debug() turned DebugLogger off again, although
        // the global instance is unchanged.
        assertFalse(DebugLogger.isDebugEnabled)

        runBlocking {
            global.adFetcherSDK().fetchDisplayAdsWithPt(CLI_UBID, "home", 1, errorCallback = platform.errors)
        }
        // The global instance's request carries CLIENT_ID, not the ids given to the later builds.
        assertEquals(listOf(CLIENT_ID), platform.stub.hits("/v2/bsda/pt").single().query["client_id"])

        OsmosSDK.shutdown()
        assertThrows(IllegalStateException::class.java) { OsmosSDK.globalInstance() }
    }

    @Test
    fun builderErrorCallbackReachesTheAppWhenAViewIsGivenNone() {
        OsmosSDK.clientId(CLIENT_ID).errorCallback(WeakReference(platform.errors)).buildGlobalInstance()

        // Null ad data and no errorCallback argument, so the NO_AD_AVAILABLE code goes to the
        // callback given to the builder.
        OsmosSDK.globalInstance().carouselAdView().showCarouselAd(RuntimeEnvironment.getApplication(), null, CLI_UBID)
        assertEquals(listOf(OsmosError.NO_AD_AVAILABLE.code), platform.errors.codes)
    }

    @Test
    fun noClientIdThrows() {
        assertThrows(IllegalStateException::class.java) { OsmosSDK.Companion.Builder().build() }
        assertThrows(IllegalStateException::class.java) { OsmosSDK.Companion.Builder().buildGlobalInstance() }
    }
}
