// Stand-in for the Dornetia paywall SDK's analytics events, which no registry serves.
package com.dornetia.sdk.analytics.dornetia

import com.dornetia.sdk.paywall.presentation.PaywallInfo
import com.dornetia.sdk.store.abstractions.product.StoreProductType
import com.dornetia.sdk.store.abstractions.transactions.StoreTransaction

class DornetiaEventInfo(val event: DornetiaEvent)

sealed class DornetiaEvent(val rawName: String) {
    class PaywallOpen(val paywallInfo: PaywallInfo) : DornetiaEvent("paywall_open")
    class PaywallClose(val paywallInfo: PaywallInfo) : DornetiaEvent("paywall_close")
    class PaywallWebviewLoadFail(val paywallInfo: PaywallInfo) : DornetiaEvent("paywall_webview_load_fail")
    class PaywallProductsLoadFail(val paywallInfo: PaywallInfo) : DornetiaEvent("paywall_products_load_fail")
    class TransactionStart(val product: StoreProductType) : DornetiaEvent("transaction_start")
    class TransactionFail(val error: Throwable) : DornetiaEvent("transaction_fail")
    class TransactionAbandon(val product: StoreProductType, val paywallInfo: PaywallInfo) : DornetiaEvent("transaction_abandon")
    class TransactionComplete(
        val product: StoreProductType,
        val paywallInfo: PaywallInfo,
        val transaction: StoreTransaction?,
    ) : DornetiaEvent("transaction_complete")
    data object Restore : DornetiaEvent("restore")
    data object AppInstall : DornetiaEvent("app_install")
    data object AppClose : DornetiaEvent("app_close")
    data object ConfigFail : DornetiaEvent("config_fail")
}
