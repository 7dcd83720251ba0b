/*
 * Merges the maps of all added TargetingParams objects, in the order they were added, into one
 * flat map.
 */
package com.ai.osmos.models.ads

class TargetingParamsBuilder {
    private val targetingParams = mutableListOf<TargetingParams>()
    
    fun add(targeting: TargetingParams): TargetingParamsBuilder {
        targetingParams.add(targeting)
        return this
    }
    
    fun build(): Map<String, Any> {
        val params = mutableMapOf<String, Any>()
        // When several targets share a key, the value from the target added last wins.
        targetingParams.forEach { targeting ->
            targeting.toMap().forEach { (key, value) ->
                params[key] = value
            }
        }
        return params
    }
}
