/*
 * Enumerates parameter key names for analytics events, using each constant's identifier as the
 * key.
 */
package com.quanorex.SMFlowsAndroid.analytics

enum class AnalyticsParams {
    cp_element_homepage, cp_activity_type, cp_loading_time, cp_error_code, cp_error_localized, cp_error
}
