/*
 * Turns each event into one HTTP call through a WebService it owns. A click becomes a GET whose
 * query holds the client id and both ids. Every other event goes through sendEvent, which merges a
 * fixed event name and the ids with the event's own values into one POST body. Every call runs
 * inside send, so a thrown exception ends as a log line and a null return instead of reaching the
 * caller.
 */
package com.ai.osmos.tracking.events

import com.ai.osmos.core.Config
import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.common.ApiEndpoint
import com.ai.osmos.utils.common.HttpMethod
import com.ai.osmos.utils.logging.DebugLogger

/**
 * Sends clicks to [ApiEndpoint.AD_CLICK] as a GET and the other events to
 * [ApiEndpoint.AD_TRACKING] as a JSON POST, both on the config's event tracking host.
 */
class RegisterEvent(private val config: Config) : RegisterEventInterface {

    private val webService = WebService()

    override suspend fun registerAdClickEvent(cli_ubid: String, uclid: String): Map<String, Any>? {
        val url = WebConstants.buildUrl(
            config.eventTrackingHost + ApiEndpoint.AD_CLICK.endpoint,
            mapOf("client_id" to config.clientId, "cli_ubid" to cli_ubid, "uclid" to uclid)
        )
        return send { webService.callApiWithException(url, HttpMethod.GET) }
    }

    override suspend fun registerAdImpressionEvent(cli_ubid: String, uclid: String, paf: Int): Map<String, Any>? {
        return sendEvent("impression", cli_ubid, uclid, mapOf("paf" to paf))
    }

    override suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        videoDurationSec: Float
    ): Map<String, Any>? {
        return sendEvent(
            "video_progress", cliUbid, uclid,
            mapOf("video_view_sec" to videoViewSec, "video_duration_sec" to videoDurationSec)
        )
    }

    override suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        actionType: String
    ): Map<String, Any>? {
        return sendEvent(
            "video_action", cliUbid, uclid,
            mapOf("action_type" to actionType, "video_view_sec" to videoViewSec)
        )
    }

    private suspend fun sendEvent(
        eventName: String,
        cliUbid: String,
        uclid: String,
        values: Map<String, Any>
    ): Map<String, Any>? {
        // Map plus lets the right side win on a shared key. Here the keys differ, so for an
        // impression the body holds event_name "impression", client_id, cli_ubid, uclid and paf.
        val data = mapOf(
            "event_name" to eventName,
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "uclid" to uclid
        ) + values
        return send {
            webService.callApiWithException(
                config.eventTrackingHost + ApiEndpoint.AD_TRACKING.endpoint,
                HttpMethod.POST,
                data = data
            )
        }
    }

    /**
     * Catches any Exception from the call, from the network or from parsing. The caller sees only
     * the answer or null.
     */
    private suspend fun send(call: suspend () -> Map<String, Any>): Map<String, Any>? {
        return try {
            call()
        } catch (e: Exception) {
            DebugLogger.log("Event not delivered: ${e.message}")
            null
        }
    }
}
