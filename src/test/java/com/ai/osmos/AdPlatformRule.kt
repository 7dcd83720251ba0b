/*
 * Gives each test a fresh stub server and an SDK built against it. It also offers helpers for
 * recording errors, running WorkManager and waiting on the main looper. JUnit calls before ahead
 * of each test and after once it ends, so stub state and recorded hits do not carry over between
 * tests.
 */
package com.ai.osmos

import android.os.Looper
import android.content.Context
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.core.Config
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.stubs.AdPlatformStub
import com.ai.osmos.utils.error.ErrorCallback
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

const val CLIENT_ID = "10088010"
const val CLI_UBID = "user-42"

/**
 * Starts the ad platform stand-in, trusts its certificate and builds an SDK instance against it.
 */
class AdPlatformRule : ExternalResource() {
    val stub = AdPlatformStub()
    val errors = RecordingErrorCallback()
    lateinit var sdk: OsmosSDK

    override fun before() {
        stub.start()
        // The default socket factory is process-wide, so every HttpsURLConnection created
        // afterwards uses it.
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.sslSocketFactory)
        sdk = OsmosSDK.clientId(CLIENT_ID)
            .displayAdsHost(stub.host)
            .productAdsHost(stub.host)
            .eventTrackingHost(stub.host)
            .build()
    }

    fun config(): Config {
        // The SDK builder gets the bare host, while this Config gets it with the https scheme.
        val host = "https://${stub.host}"
        return Config(CLIENT_ID, false, host, host, host)
    }

    override fun after() {
        stub.shutdown()
    }
}

class RecordingErrorCallback : ErrorCallback {
    val codes = mutableListOf<String>()

    override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
        // Adds are synchronized so that callbacks from several threads can record without losing
        // entries.
        synchronized(codes) { codes.add(errorCode) }
    }
}

fun initTestWorkManager(context: Context) {
    // SynchronousExecutor runs enqueued work on the calling thread, so tests can check its effects
    // without waiting on a thread pool.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
}

/**
 * Runs the main looper, and the fake clock with it, until [condition] holds.
 */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    // Checked once more after the loop, so a timeout fails with this message.
    assertTrue("condition not met in ${timeoutMs}ms", condition())
}
