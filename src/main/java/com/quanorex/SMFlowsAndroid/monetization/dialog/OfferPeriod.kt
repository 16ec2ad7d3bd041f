/*
 * The billing periods a paywall offer can have, where UNKNOWN yields empty text in the view model.
 */
package com.quanorex.SMFlowsAndroid.monetization.dialog

enum class OfferPeriod {
    UNKNOWN,
    WEEK,
    YEAR
}
