/*
 * Review prompt settings; each field defaults to null or empty, so all are optional.
 */
package com.quanorex.SMFlowsAndroid.monetization

data class RatingsReviewConfig(
    val reviewMethod: String? = null,
    val leaveReviewMultiple: Int? = null,
    val ratingMultiple: Int? = null,
    val activePlacements: List<String> = emptyList(),
    val resetReviewAfterDays: Int? = null,
)
