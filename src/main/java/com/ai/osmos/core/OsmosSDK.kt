/*
 * Turns a client ID, three API hosts, a debug flag and an optional weakly held error callback into
 * a Config, then builds an OsmosSDK around it. The Builder either returns a standalone instance
 * from build() or stores one process-wide instance through buildGlobalInstance(), which
 * globalInstance() later returns. The Builder must be given a client ID before either call, and
 * buildGlobalInstance() must run before globalInstance(). Each instance shares one event
 * registrar, ad fetcher and renderer across callers, while every view-manager call gets the same
 * Config and error callback.
 */
package com.ai.osmos.core

import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.ads.renderer.AdRenderer
import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.ads.views.managers.BannerAdViewManager
import com.ai.osmos.ads.views.managers.CarouselAdViewManager
import com.ai.osmos.ads.views.managers.InterstitialAdViewManager
import com.ai.osmos.ads.views.managers.MultiAdCarouselViewManager
import com.ai.osmos.ads.views.managers.PIPAdViewManager
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.logging.DebugLogger
import java.lang.ref.WeakReference

/**
 * Holds one Config for its whole life; every service and manager it hands out is built from that
 * same Config.
 */
@Suppress("unused")
class OsmosSDK(
    private val config: Config,
    private val errorCallback: WeakReference<ErrorCallback>? = null
) {

    init {
        // DebugLogger's flag is set on the type, not per instance, so the most recently
        // constructed OsmosSDK decides logging for every instance, including ones made with
        // build().
        DebugLogger.isDebugEnabled = config.debug
    }

    /**
     * Each of these is created once per SDK instance, on first use. The view manager methods below
     * return a new manager on every call instead, each holding the builder's error callback for the
     * views that are given none.
     */
    private val registerEventInstance by lazy { RegisterEvent(config) }
    private val adFetcherSDKInstance by lazy { AdFetcherSDK(config) }
    private val adRendererInstance by lazy { AdRenderer(config) }

    fun registerEvent(): RegisterEventInterface {
        return registerEventInstance
    }

    fun adFetcherSDK(): AdFetcherSDKInterface {
        return adFetcherSDKInstance
    }

    fun adRenderer(): AdRendererInterface {
        return adRendererInstance
    }

    fun bannerAdView(): BannerAdViewManager {
        return BannerAdViewManager(config, errorCallback)
    }

    fun interstitialAdView(): InterstitialAdViewManager {
        return InterstitialAdViewManager(config, errorCallback)
    }

    fun carouselAdView(): CarouselAdViewManager {
        return CarouselAdViewManager(config, errorCallback)
    }

    fun multiAdCarouselView(): MultiAdCarouselViewManager {
        return MultiAdCarouselViewManager(config, errorCallback)
    }

    fun pipAdView(): PIPAdViewManager {
        return PIPAdViewManager(config, errorCallback)
    }

    companion object {

        /**
         * Volatile so that a thread reading sdkInstance without the lock sees an instance another
         * thread finished publishing.
         */
        @Volatile
        private var sdkInstance: OsmosSDK? = null

        /**
         * Checks once without the lock for the common already-set case, then again inside it so
         * two racing threads create only one instance. A later call with different settings leaves
         * the first instance and its Config unchanged.
         */
        private fun initialize(config: Config, errorCallback: WeakReference<ErrorCallback>? = null) {
            // Keep the existing instance if one was already created
            if (sdkInstance == null) {
                synchronized(this@Companion) {
                    if (sdkInstance == null) {
                        sdkInstance = OsmosSDK(config, errorCallback)
                    }
                }
            }
        }

        fun clientId(clientId: String): Builder {
            // Shortcut that starts a fresh Builder with the client ID already set.
            return Builder().clientId(clientId)
        }

        /**
         * Throws until buildGlobalInstance() has run, and again after shutdown().
         */
        fun globalInstance(): OsmosSDK {
            return sdkInstance
                ?: throw IllegalStateException("OSMOS SDK not initialized. Please initialize OSMOS SDK using `OsmosSDK.buildGlobalInstance()`")
        }

        /**
         * Only drops the stored reference; instances callers already hold keep working, and the
         * next buildGlobalInstance() creates a new one.
         */
        fun shutdown() {
            sdkInstance = null
        }

        class Builder {
            private var builderClientId: String? = null
            private var builderDebug = false
            private var builderProductAdsHost = "pla.ads.example"
            private var builderDisplayAdsHost = "ba.ads.example"
            private var builderEventTrackingHost = "events.ads.example"
            private var builderErrorCallback: WeakReference<ErrorCallback>? = null

            fun clientId(clientId: String): Builder {
                builderClientId = clientId
                return this
            }

            fun productAdsHost(host: String): Builder {
                builderProductAdsHost = host
                return this
            }

            fun displayAdsHost(host: String): Builder {
                builderDisplayAdsHost = host
                return this
            }

            fun eventTrackingHost(host: String): Builder {
                builderEventTrackingHost = host
                return this
            }

            /**
             * Called with no argument it turns debug logging on.
             */
            fun debug(debug: Boolean = true): Builder {
                builderDebug = debug
                return this
            }

            /**
             * Held only weakly, so neither the builder nor the SDK keeps the callback object
             * alive.
             */
            fun errorCallback(callback: WeakReference<ErrorCallback>): Builder {
                builderErrorCallback = callback
                return this
            }

            /**
             * Fails with IllegalStateException if no client ID was set, and returns nothing; read
             * the instance back with globalInstance().
             */
            fun buildGlobalInstance() {
                val clientId =
                        builderClientId ?: throw IllegalStateException("Client ID is required")
                val config =
                        Config(
                                clientId = clientId,
                                debug = builderDebug,
                                displayAdsHost = "https://$builderDisplayAdsHost",
                                productAdsHost = "https://$builderProductAdsHost",
                                eventTrackingHost = "https://$builderEventTrackingHost",
                        )
                initialize(config, builderErrorCallback)
            }

            /**
             * Returns an instance that is not stored globally and has its own lazily created
             * services, separate from the global one.
             */
            fun build(): OsmosSDK {
                val clientId =
                        builderClientId ?: throw IllegalStateException("Client ID is required")
                val config =
                        Config(
                                clientId = clientId,
                                debug = builderDebug,
                                displayAdsHost = "https://$builderDisplayAdsHost",
                                productAdsHost = "https://$builderProductAdsHost",
                                eventTrackingHost = "https://$builderEventTrackingHost",
                        )
                return OsmosSDK(config, builderErrorCallback)
            }
        }
    }
}
