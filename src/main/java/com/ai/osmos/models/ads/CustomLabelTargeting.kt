/*
 * Collects up to eight custom label lists through chainable setters and turns them into a
 * targeting parameter map. Each setter returns the same instance, so calls can be chained before
 * toMap is read. Labels gather in private mutable lists, and toMap keys each non-empty list as
 * f.custom_label_1 through f.custom_label_8.
 */
package com.ai.osmos.models.ads

class CustomLabelTargeting : TargetingParams {
    /**
     * Each list starts empty and only grows, because the setters append and nothing here clears
     * it.
     */
    private val customLabels1 = mutableListOf<String>()
    private val customLabels2 = mutableListOf<String>()
    private val customLabels3 = mutableListOf<String>()
    private val customLabels4 = mutableListOf<String>()
    private val customLabels5 = mutableListOf<String>()
    private val customLabels6 = mutableListOf<String>()
    private val customLabels7 = mutableListOf<String>()
    private val customLabels8 = mutableListOf<String>()

    /**
     * Appends rather than replaces, and keeps duplicates; for example
     * customLabels1(listOf("a")).customLabels1(listOf("a", "b")) yields [a, a, b].
     */
    fun customLabels1(customLabels1: List<String>) = apply { this.customLabels1.addAll(customLabels1) }
    fun customLabels2(customLabels2: List<String>) = apply { this.customLabels2.addAll(customLabels2) }
    fun customLabels3(customLabels3: List<String>) = apply { this.customLabels3.addAll(customLabels3) }
    fun customLabels4(customLabels4: List<String>) = apply { this.customLabels4.addAll(customLabels4) }
    fun customLabels5(customLabels5: List<String>) = apply { this.customLabels5.addAll(customLabels5) }
    fun customLabels6(customLabels6: List<String>) = apply { this.customLabels6.addAll(customLabels6) }
    fun customLabels7(customLabels7: List<String>) = apply { this.customLabels7.addAll(customLabels7) }
    fun customLabels8(customLabels8: List<String>) = apply { this.customLabels8.addAll(customLabels8) }

    /**
     * Empty lists are left out, so a fresh instance yields an empty map. The map holds the same
     * list objects as the fields, so later setter calls also change a map returned earlier.
     */
    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        if (customLabels1.isNotEmpty()) map["f.custom_label_1"] = customLabels1
        if (customLabels2.isNotEmpty()) map["f.custom_label_2"] = customLabels2
        if (customLabels3.isNotEmpty()) map["f.custom_label_3"] = customLabels3
        if (customLabels4.isNotEmpty()) map["f.custom_label_4"] = customLabels4
        if (customLabels5.isNotEmpty()) map["f.custom_label_5"] = customLabels5
        if (customLabels6.isNotEmpty()) map["f.custom_label_6"] = customLabels6
        if (customLabels7.isNotEmpty()) map["f.custom_label_7"] = customLabels7
        if (customLabels8.isNotEmpty()) map["f.custom_label_8"] = customLabels8
        return map
    }
}
