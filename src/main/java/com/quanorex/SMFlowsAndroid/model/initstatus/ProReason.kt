/*
 * Gives the reason a user counts as pro, as a code with product ids.
 */
package com.quanorex.SMFlowsAndroid.model.initstatus

sealed class ProReason private constructor(val code: String, val productIds: List<String>) {

	/**
	 * Compares only code and productIds, so two separate None instances are equal, and
	 * UserProStatus equality depends on this.
	 */
	override fun equals(other: Any?): Boolean {
		return other is ProReason && other.code == this.code && other.productIds == this.productIds
	}

	override fun hashCode(): Int {
		var result = code.hashCode()
		result = 31 * result + productIds.hashCode()
		return result
	}

	class None : ProReason("none", emptyList())

	class OfflineCheck : ProReason("offline_pref", emptyList())

	class Store(val productsList: List<String>) : ProReason("store", productsList)
}
