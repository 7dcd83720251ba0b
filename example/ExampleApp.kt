/*
 * Runs the SDK end to end in a Robolectric test against a local HTTPS ad platform. It starts the
 * platform, points every SDK host at it, fetches a banner, shows it in an Activity, waits for its
 * image, taps it, and then waits until the platform has received both the click and an event.
 * WorkManager is initialized on the activity before any SDK call. While the test thread waits,
 * runLooper pumps the main looper so that posted UI work runs. At the end, every request the
 * platform received is printed, and the SDK and the platform are shut down.
 */
package com.ai.osmos.example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.stubs.AdPlatformStub
import com.ai.osmos.utils.error.ErrorCallback
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A host app's part: start the SDK, fetch a banner, show it in an Activity and tap it. The ad
 * platform is the stand-in from stubs/, on localhost. Run with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        // The platform is started at once, because its host and socket factory are read in the
        // lines that follow.
        val platform = AdPlatformStub().apply { start() }
        // This sets the process-wide default for every HttpsURLConnection, so the connections that
        // WebService opens through URL.openConnection accept the platform's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(platform.sslSocketFactory)
        // setup() drives the Activity through create, start and resume, so it is showing when the
        // banner is added.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        WorkManager.initialize(activity, Configuration.Builder().build())

        // All three hosts go to the platform, and buildGlobalInstance is called before
        // globalInstance() reads the instance.
        OsmosSDK.clientId("10088010")
            .displayAdsHost(platform.host)
            .productAdsHost(platform.host)
            .eventTrackingHost(platform.host)
            .buildGlobalInstance()
        val sdk = OsmosSDK.globalInstance()
        // Errors are only printed and do not fail the test, so the run goes on and the printed
        // hits show what happened.
        val errors = object : ErrorCallback {
            override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
                println("Error $errorCode: $errorMessage")
            }
        }

        // runBlocking waits on the suspending fetch, which gives a map whose "ad" entry holds the
        // parsed ad, or null.
        val adData = runBlocking {
            sdk.adRenderer().fetchBannerAdsWithAu("example-user", "home", "banner_image", emptyList(), errors)
        }
        println("Ad shown: ${adData?.get("ad")}")
        val onClick: (Map<String, Any>) -> Unit = { println("Ad clicked: $it") }
        // A null view means adData held no banner ad; reportNoAd has already told the error
        // callback, and the test returns here.
        val banner = sdk.bannerAdView().showBannerAd(activity, adData, "example-user", adClickListener = onClick, errorCallback = errors)
            ?: return
        activity.setContentView(banner)

        // This holds for an ImageAd, whose ImageView is the only child that BannerAdViewManager
        // adds.
        val image = (banner as ViewGroup).getChildAt(0) as ImageView
        // loaderApplyBitmap sets the drawable and binds the click listener in one pass, so once a
        // drawable is there, the tap below is tracked.
        runLooper(3_000) { image.drawable != null }
        image.performClick()
        // This waits up to 10 s until the platform has seen at least one request to /aclick and
        // one to /events.
        runLooper(10_000) { platform.hits("/aclick").isNotEmpty() && platform.hits("/events").isNotEmpty() }

        platform.allHits.forEach { println("Platform received: ${it.method} ${it.path} ${it.query} ${it.body}") }
        OsmosSDK.shutdown()
        platform.shutdown()
    }

    /**
     * Returns as soon as done() is true or timeoutMs has passed, without saying which. Each round
     * checks done() first, then advances the paused main looper by 100 ms, running posted and
     * delayed tasks, then sleeps 10 ms so background threads can make progress. Example: 3_000 ms
     * allows at most about 300 rounds.
     */
    private fun runLooper(timeoutMs: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
