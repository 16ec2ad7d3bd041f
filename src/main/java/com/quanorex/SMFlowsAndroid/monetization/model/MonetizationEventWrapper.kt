/*
 * Converts a monetization event from one of two sources, the Dornetia SDK's event info or a native
 * paywall event, into an analytics event: a name with a "ce_" prefix, an optional Bundle of "cp_"
 * parameters, and a flag. The companion factories each fill exactly one of the two fields, but the
 * constructor also accepts both or neither. buildAnalyticsEvent checks the Dornetia field first
 * and only then the native one. Dornetia subtypes without their own branch fall back to the
 * event's rawName with no parameters, so every Dornetia event yields a result.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

import android.os.Bundle

import com.dornetia.sdk.analytics.dornetia.DornetiaEvent
import com.dornetia.sdk.analytics.dornetia.DornetiaEventInfo
import com.dornetia.sdk.store.abstractions.product.StoreProductType

/**
 * Both fields default to null, so a bare constructor call builds a wrapper for which
 * buildAnalyticsEvent returns null. The generated equals, hashCode and copy cover only these two
 * fields.
 */
data class MonetizationEventWrapper(
    val dornetiaEvent: DornetiaEventInfo? = null,
    val nativeMonetizationEvent: NativePaywallEventInfo? = null,
) {
    companion object {

        /**
         * Leaves the native field null, so the Dornetia branch of buildAnalyticsEvent handles this
         * wrapper.
         */
        fun fromDornetiaEvent(event: DornetiaEventInfo): MonetizationEventWrapper {
            return MonetizationEventWrapper(dornetiaEvent = event)
        }

        /**
         * Leaves the Dornetia field null, so buildAnalyticsEvent reaches the native branch only
         * because the Dornetia check fails first.
         */
        fun fromNativePaywallEventInfo(event: NativePaywallEventInfo): MonetizationEventWrapper {
            return MonetizationEventWrapper(nativeMonetizationEvent = event)
        }

    }

    /**
     * buildAnalyticsEvent calls this before the native check, which is why a Dornetia event takes
     * precedence when both fields are set.
     */
    fun hasDornetiaEvent(): Boolean {
        return dornetiaEvent != null
    }

    fun hasNativeMonetizationEvent(): Boolean {
        return nativeMonetizationEvent != null
    }

    /**
     * Returns event name, optional parameter bundle and a flag that is true on every path here;
     * null only when neither event is set. The Dornetia event wins when both are present.
     */
    fun buildAnalyticsEvent(): Triple<String, Bundle?, Boolean>? {
        // Each branch of the inner when builds a Triple, and `let` passes it straight out as the
        // return value, so no Dornetia path falls through to the null at the end.
        if (hasDornetiaEvent()) {
            // Non-null assertion holds because hasDornetiaEvent() was just checked.
            return dornetiaEvent!!.event.let { event ->
                when (event) {
                    is DornetiaEvent.PaywallOpen -> {
                        // The paywall's name goes under "cp_paywall_name" and the name of the
                        // event that presented it goes under "cp_trigger"; the PaywallClose branch
                        // below sends the same two keys.
                        Triple(
                            "ce_paywall_appear",
                            Bundle().apply {
                                putString(
                                    "cp_paywall_name",
                                    event.paywallInfo.name
                                )
                                putString(
                                    "cp_trigger",
                                    event.paywallInfo.presentedByEventWithName
                                )
                            },
                            true
                        )
                    }

                    is DornetiaEvent.PaywallClose -> {

                        Triple(
                            "ce_paywall_dismissed",
                            Bundle().apply {
                                putString(
                                    "cp_paywall_name",
                                    event.paywallInfo.name
                                )
                                putString(
                                    "cp_trigger",
                                    event.paywallInfo.presentedByEventWithName
                                )
                            },
                            true
                        )
                    }

                    is DornetiaEvent.TransactionStart -> {

                        // The id comes from the fullIdentifier text after its last ':'. For
                        // example, "sub:monthly:intro" gives "intro", and a fullIdentifier with no
                        // ':' falls back to productIdentifier.
                        val productId =
                            event.product.offerOrBasePlanId()

                        Triple(
                            "ce_purchase_initialized",
                            Bundle().apply { putString("cp_product_id", productId) },
                            true
                        )
                    }

                    is DornetiaEvent.TransactionFail -> {
                        // Android's putString accepts a null value, so if localizedMessage is null
                        // the key is stored with a null value rather than left out.
                        Triple(
                            "ce_purchase_error",
                            Bundle().apply { putString("cp_error", event.error.localizedMessage) },
                            true
                        )
                    }

                    is DornetiaEvent.TransactionAbandon -> {
                        // This branch uses the same id extraction as TransactionStart and adds the
                        // paywall's name and identifier, so an abandoned purchase can be tied to
                        // the paywall it came from.
                        Triple(
                            "ce_transaction_abandon",
                            Bundle().apply {
                                putString(
                                    "cp_product_id",
                                    event.product.offerOrBasePlanId()
                                )
                                putString("cp_paywall_name", event.paywallInfo.name)
                                putString("cp_paywall_id", event.paywallInfo.identifier)
                            },
                            true
                        )
                    }

                    is DornetiaEvent.TransactionComplete -> {

                        // This is the largest bundle. The transaction object may be null, and in
                        // that case both transaction-based keys receive the literal "UNK" while
                        // the product-based keys are still filled.
                        Triple(
                            "ce_did_purchase",
                            Bundle().apply {
                                putString(
                                    "cp_product_id",
                                    event.product.offerOrBasePlanId()
                                )
                                putString("cp_paywall_name", event.paywallInfo.name)
                                putString("cp_paywall_id", event.paywallInfo.identifier)
                                // The Elvis operator covers a null transaction and a null
                                // originalTransactionIdentifier alike, and both give "UNK".
                                putString(
                                    "cp_original_transaction_id",
                                    event.transaction?.originalTransactionIdentifier
                                        ?: "UNK"
                                )
                                // Price and currency code are stored in their toString form, so
                                // the parameters are text; the native path passes its values in
                                // directly.
                                putString(
                                    "cp_price",
                                    event.product.price.toString()
                                )
                                putString(
                                    "cp_currency_code",
                                    event.product.currencyCode.toString()
                                )
                                putString(
                                    "cp_purchase_token",
                                    event.transaction?.purchaseToken ?: "UNK"
                                )
                            },
                            true
                        )
                    }

                    is DornetiaEvent.Restore -> {
                        // Restore and the following parameterless events pass a null Bundle; the
                        // Boolean stays true here just as it does in the parameter-bearing
                        // branches.
                        Triple(
                            "ce_restore_tapped",
                            null,
                            true
                        )
                    }

                    is DornetiaEvent.AppInstall -> {
                        Triple(
                            "ce_sw_app_install",
                            null,
                            true
                        )
                    }

                    is DornetiaEvent.AppClose -> {
                        Triple(
                            "ce_sw_app_close",
                            null,
                            true
                        )
                    }

                    is DornetiaEvent.ConfigFail -> {
                        Triple(
                            "ce_sw_config_fail",
                            null,
                            true
                        )
                    }

                    is DornetiaEvent.PaywallWebviewLoadFail -> {

                        Triple(
                            "ce_sw_paywall_webview_load_fail",
                            Bundle().apply {
                                putString(
                                    "cp_paywall_name",
                                    event.paywallInfo.name
                                )
                                putString(
                                    "cp_paywall_id",
                                    event.paywallInfo.identifier
                                )
                            },
                            true
                        )
                    }

                    is DornetiaEvent.PaywallProductsLoadFail -> {

                        // This branch adds the presenting event name under the key "trigger",
                        // without the "cp_" prefix that the other branches use.
                        Triple(
                            "ce_sw_paywall_products_load_fail",
                            Bundle().apply {
                                putString(
                                    "cp_paywall_name",
                                    event.paywallInfo.name
                                )
                                putString(
                                    "cp_paywall_id",
                                    event.paywallInfo.identifier
                                )
                                putString(
                                    "trigger",
                                    event.paywallInfo.presentedByEventWithName
                                )
                            },
                            true
                        )
                    }

                    else -> Triple(event.rawName, null, true)
                }
            }
        } else if (hasNativeMonetizationEvent()) {
            // After the `!!` the compiler smart-casts the val property to non-null, so the
            // branches below read nativeMonetizationEvent without further assertions.
            when(nativeMonetizationEvent!!.paywallEventType) {
                // Each native branch mirrors the Dornetia subtype that shares its event name, so
                // analytics receives the same names whichever source produced the event.
                PaywallEventType.RESTORE -> {
                    return Triple(
                        "ce_restore_tapped",
                        null,
                        true
                    )
                }
                PaywallEventType.PAYWALL_OPEN -> {
                    return Triple(
                        "ce_paywall_appear",
                        Bundle().apply {
                            // These values go in exactly as the native event holds them; unlike
                            // the Dornetia path, nothing is substituted when one is missing.
                            putString(
                                "cp_paywall_name",
                                nativeMonetizationEvent.paywallName
                            )
                            putString(
                                "cp_trigger",
                                nativeMonetizationEvent.paywallTrigger
                            )
                        },
                        true
                    )
                }
                PaywallEventType.PAYWALL_CLOSE -> {
                    return Triple(
                        "ce_paywall_dismissed",
                        Bundle().apply {
                            putString(
                                "cp_paywall_name",
                                nativeMonetizationEvent.paywallName
                            )
                            putString(
                                "cp_trigger",
                                nativeMonetizationEvent.paywallTrigger
                            )
                        },
                        true
                    )
                }
                PaywallEventType.TRANSACTION_START -> {
                    // The native productId is sent unchanged; no ':' splitting is applied as on
                    // the Dornetia path.
                    val productId = nativeMonetizationEvent.productId
                    return Triple(
                        "ce_purchase_initialized",
                        Bundle().apply { putString("cp_product_id", productId) },
                        true
                    )
                }
                // As on the Dornetia path, a null errorMessage is stored as a null value under
                // "cp_error".
                PaywallEventType.TRANSACTION_FAIL -> {
                    return Triple(
                        "ce_purchase_error",
                        Bundle().apply { putString("cp_error", nativeMonetizationEvent.errorMessage) },
                        true
                    )
                }
                // The product id and paywall fields come straight from the native event, with the
                // same keys as the Dornetia abandon branch.
                PaywallEventType.TRANSACTION_ABANDONED -> {
                    return Triple(
                        "ce_transaction_abandon",
                        Bundle().apply {
                            putString(
                                "cp_product_id",
                                nativeMonetizationEvent.productId
                            )
                            putString("cp_paywall_name", nativeMonetizationEvent.paywallName)
                            // The value under "cp_paywall_id" is taken from paywallName.
                            putString("cp_paywall_id", nativeMonetizationEvent.paywallName)
                        },
                        true
                    )
                }
                // The seven keys match the Dornetia TransactionComplete branch, but no "UNK"
                // substitution happens here, so missing values are stored as null.
                PaywallEventType.TRANSACTION_COMPlETED -> {
                    return Triple(
                        "ce_did_purchase",
                        Bundle().apply {
                            putString("cp_product_id", nativeMonetizationEvent.productId)
                            putString("cp_paywall_name", nativeMonetizationEvent.paywallName)
                            // As in the abandon branch, "cp_paywall_id" is filled from
                            // paywallName.
                            putString("cp_paywall_id", nativeMonetizationEvent.paywallName)
                            // The native transaction id goes into the same key that the Dornetia
                            // path fills from originalTransactionIdentifier, so both sources
                            // report under one parameter name.
                            putString("cp_original_transaction_id", nativeMonetizationEvent.transactionId)
                            // Price and currency are passed to putString directly, with no
                            // toString conversion.
                            putString("cp_price", nativeMonetizationEvent.price)
                            putString("cp_currency_code", nativeMonetizationEvent.currency)
                            putString("cp_purchase_token", nativeMonetizationEvent.purchaseToken)
                        },
                        true
                    )
                }
            }
        }
        // Reached when neither event is set, and also for any native event type that none of the
        // branches above handles, because that when has no else.
        return null
    }
}

// Part after the last ':' of the full identifier, or the product identifier if there is none
private fun StoreProductType.offerOrBasePlanId(): String =
    fullIdentifier.substringAfterLast(':', productIdentifier)
