/*
 * Lets any group of targeting values be merged into request parameters.
 */
package com.ai.osmos.models.ads

/**
 * A group of targeting parameters; each implementation gives its set keys as "f.*" entries.
 */
interface TargetingParams {
    fun toMap(): Map<String, Any>
}
