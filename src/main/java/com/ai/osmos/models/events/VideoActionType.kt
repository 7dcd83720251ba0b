/*
 * The two sound actions on a video ad: mute and unmute.
 */
package com.ai.osmos.models.events

enum class VideoActionType {
    MUTE,
    UNMUTE
}
