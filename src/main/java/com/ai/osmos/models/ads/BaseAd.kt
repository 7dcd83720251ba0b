/*
 * Lets code read any parsed ad's crt, metadata, cliUbid and element type alike.
 */
package com.ai.osmos.models.ads

/**
 * Common base of the parsed ad types.
 */
abstract class BaseAd {
    abstract val crt: String
    abstract val adMetadata: Map<String, Any>?
    abstract val cliUbid: String?
    abstract val elementsType: AdType
}
