/*
 * Page kinds for product ad requests, each carrying its lower-case name, which getPageTypeName
 * returns.
 */
package com.ai.osmos.models.enums

enum class PlaPageType(private val pageTypeName: String) {
    HOME("home"),
    SEARCH("search"),
    CATEGORY("category"),
    PRODUCT("product"),
    PURCHASE("purchase");

    fun getPageTypeName(): String = pageTypeName
}
