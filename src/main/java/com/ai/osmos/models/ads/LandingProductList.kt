/*
 * Immutable record of one landing product: SKU id, currency and image link.
 */
package com.ai.osmos.models.ads

data class LandingProductList(
    val skuId: String,
    val currency: String,
    val imageLink: String
)
