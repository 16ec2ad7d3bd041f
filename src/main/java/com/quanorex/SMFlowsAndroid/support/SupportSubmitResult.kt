package com.quanorex.SMFlowsAndroid.support

/**
 * Result of submitting a support form.
 */
data class SupportSubmitResult(
    val success: Boolean,
    val errorMessage: String?
)
