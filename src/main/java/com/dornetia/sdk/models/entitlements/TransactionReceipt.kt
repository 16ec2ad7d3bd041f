/*
 * Serializable purchase receipt whose token is encoded under the "jwsRepresentation" key.
 */
package com.dornetia.sdk.models.entitlements

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionReceipt(
    @SerialName("jwsRepresentation")
    val purchaseToken: String,
    val orderId: String? = null,
    val productId: String,
    val productType: ProductType,
) {
    /**
     * Always "Android"; as a body property with a default, kotlinx.serialization writes it only
     * when defaults are encoded.
     */
    val type: String = "Android"

    @Serializable
    enum class ProductType {
        @SerialName("iap")
        IAP,

        @SerialName("subscription")
        SUBSCRIPTION
    }
}
