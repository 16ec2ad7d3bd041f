package com.quanorex.SMFlowsAndroid.monetization

/**
 * Fields that may be absent are nullable; usingDornetia is always set, even when skipDornetia is
 * null.
 */
data class MonetizationDebugSnapshot(
    val oldUsersDateRaw: String?,
    val oldUsersDateYear: Int?,
    val documentId: String?,
    val documentRead: Boolean,
    val configSource: String,
    val tests: List<MonetizationTestSnapshot>,
    val assignmentPersisted: Boolean,
    val assignmentKey: String,
    val oldUserSeed: Int,
    val newUserSeed: Int,
    val oldUserMonetizationPercentage: Int?,
    val newUserMonetizationPercentage: Int?,
    val skipDornetia: Boolean?,
    val usingDornetia: Boolean
)
