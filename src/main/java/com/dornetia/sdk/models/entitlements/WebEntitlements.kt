/*
 * Serializable holder whose customer info decodes to null when the key is absent.
 */
package com.dornetia.sdk.models.entitlements

import com.dornetia.sdk.models.customer.CustomerInfo
import kotlinx.serialization.Serializable

@Serializable
data class WebEntitlements(
    val customerInfo: CustomerInfo? = null
)
