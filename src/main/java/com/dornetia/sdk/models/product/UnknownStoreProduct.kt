/*
 * Holds a product identifier and its store for kotlinx serialization.
 */
package com.dornetia.sdk.models.product

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without a store field decodes as Store.OTHER.
 */
@Serializable
data class UnknownStoreProduct(
    @SerialName("product_identifier")
    val productIdentifier: String,
    @Serializable(
        with = StoreSerializer::class
    ) val store: Store = Store.OTHER
)
