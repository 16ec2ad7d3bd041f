// Stand-in for the Dornetia paywall SDK's store product, which no registry serves.
package com.dornetia.sdk.store.abstractions.product

import java.math.BigDecimal

interface StoreProductType {
    val fullIdentifier: String
    val productIdentifier: String
    val price: BigDecimal
    val currencyCode: String?
    val hasFreeTrial: Boolean
}
