/*
 * Enumerates Firebase user property names; each constant's identifier is the property key that
 * AnalyticsUtils sets.
 */
package com.quanorex.SMFlowsAndroid.analytics

enum class UserPropertyKeys {
    cp_countryId, cp_preferred_language, cp_app_version,  cp_is_premium, cp_version, cp_build
}
