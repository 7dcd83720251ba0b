/*
 * Names the kinds of ad. fromString maps a type string onto one of them; for example, "video" or
 * "Video" gives VIDEO and "gif" gives UNKNOWN.
 */
package com.ai.osmos.models.ads

enum class AdType {
    IMAGE,
    VIDEO,
    CAROUSEL,
    MULTI_AD,
    UNKNOWN;

    companion object {
        /**
         * Matching ignores case; any other string gives UNKNOWN.
         */
        fun fromString(type: String): AdType {
            return entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
