/*
 * Builds context targeting parameters; the keyword, once set, is emitted under f.keyword, and
 * otherwise the map is empty.
 */
package com.ai.osmos.models.ads

class ContextTargeting : TargetingParams {
    private var keyword: String? = null

    fun keyword(keyword: String) = apply { this.keyword = keyword }

    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        keyword?.let { map["f.keyword"] = it }
        return map
    }
}
