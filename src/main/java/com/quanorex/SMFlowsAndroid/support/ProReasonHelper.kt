package com.quanorex.SMFlowsAndroid.support

import com.quanorex.SMFlowsAndroid.monetization.UserSubStatus

/**
 * Returns "Pro" when the user is Pro, "Free" otherwise. Swallows errors
 * (e.g. when called before the singleton is configured) and returns empty.
 * This is non-fatal.
 */
object ProReasonHelper {
    /**
     * Catches Throwable, not just Exception, so any failure reading the subscription status yields
     * an empty string instead of propagating.
     */
    fun current(): String = try {
        if (UserSubStatus.instance.userIsPro()) "Pro" else "Free"
    } catch (e: Throwable) {
        ""
    }
}
