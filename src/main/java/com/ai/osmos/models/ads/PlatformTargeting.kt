package com.ai.osmos.models.ads

/**
 * This class represents a subset of targeting parameters specific to the platform
 */
class PlatformTargeting : TargetingParams {
    private var device: String? = null
    
    fun device(device: String): PlatformTargeting {
        this.device = device
        return this
    }
    
    override fun toMap(): Map<String, Any> {
        val params = mutableMapOf<String, Any>()
        // "f.device" is written only after device() has been called, so an untouched instance
        // gives an empty map.
        device?.let { params["f.device"] = it }
        return params
    }
}
