/*
 * Declares the four calls an app makes about a shown ad: impression, click, video progress, and a
 * video action with its playback second.
 */
package com.ai.osmos.tracking.tracker

import com.ai.osmos.models.events.VideoActionType

/**
 * Tracks what happens to a shown ad. Calls return at once; delivery happens in the background.
 */
interface AdTrackerInterface {
    fun trackImpression(uclid: String, cliUbid: String)

    fun trackAdClick(uclid: String, cliUbid: String)

    fun videoProgressEvent(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float)

    fun videoActionClick(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float)
}
