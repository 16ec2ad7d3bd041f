/*
 * Serializable purchaser record; email defaults to null, so decoded input may omit it.
 */
package com.dornetia.sdk.models.internal

import kotlinx.serialization.Serializable

@Serializable
data class PurchaserInfo(
    val appUserId: String,
    val email: String? = null,
    val storeIdentifiers: StoreIdentifiers
)
