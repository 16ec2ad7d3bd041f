// Stand-in for the Dornetia paywall SDK's store transaction, which no registry serves.
package com.dornetia.sdk.store.abstractions.transactions

interface StoreTransaction {
    val originalTransactionIdentifier: String?
    val purchaseToken: String?
}
