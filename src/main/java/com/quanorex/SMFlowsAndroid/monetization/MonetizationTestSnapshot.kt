/*
 * Holds one test's assignment state and derives flags for tests that cannot be read, assigned or
 * weighted.
 */
package com.quanorex.SMFlowsAndroid.monetization

data class MonetizationTestSnapshot(
    val name: String,
    val source: String,
    val declaredRemote: Boolean,
    val registeredByHost: Boolean,
    val assignedValue: String?,
    val persistedValue: String?,
    val defaultValue: String,
    val remoteDefaultType: String?,
    val useDefault: Boolean,
    val variants: List<ActiveTypeModel>,
) {
    /**
     * Remote, unregistered and still unassigned.
     */
    val isUnreadable: Boolean
        get() = declaredRemote && !registeredByHost && assignedValue == null

    val isUnassignable: Boolean
        get() = declaredRemote && variants.isEmpty() && remoteDefaultType.isNullOrEmpty()

    /**
     * Null weights count as zero, so an empty list totals 0.
     */
    fun weightsTotal(): Int = variants.sumOf { it.prob ?: 0 }

    val isUnweighted: Boolean
        get() = variants.firstOrNull()?.prob == -1
}
