package com.ai.osmos.tracking.events

/**
 * Sends ad events to the event tracking host. Each call returns the server's answer, or null when
 * the event could not be delivered.
 */
interface RegisterEventInterface {

    /**
     * @param cli_ubid User identifier the ad was fetched for
     * @param uclid Unique click id of the ad
     */
    suspend fun registerAdClickEvent(cli_ubid: String, uclid: String): Map<String, Any>?

    /**
     * @param paf Position of the ad on the page
     */
    suspend fun registerAdImpressionEvent(cli_ubid: String, uclid: String, paf: Int = 0): Map<String, Any>?

    /**
     * @param videoViewSec Seconds of the video played so far
     * @param videoDurationSec Length of the video in seconds
     */
    suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        videoDurationSec: Float
    ): Map<String, Any>?

    /**
     * @param actionType Name of a VideoActionType, such as "MUTE"
     */
    suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        actionType: String
    ): Map<String, Any>?
}
