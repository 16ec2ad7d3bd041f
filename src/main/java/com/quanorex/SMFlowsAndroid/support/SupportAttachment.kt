package com.quanorex.SMFlowsAndroid.support

// MARK: - Attachment data type

/**
 * Represents a raw attachment for the form.
 */
data class SupportAttachment(
    val filename: String,
    val data: ByteArray,
    val mimeType: String
)
