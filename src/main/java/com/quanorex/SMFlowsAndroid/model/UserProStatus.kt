/*
 * Wraps a ProReason and counts the user as pro whenever that reason is anything other than None.
 */
package com.quanorex.SMFlowsAndroid.model

import com.quanorex.SMFlowsAndroid.model.initstatus.ProReason

data class UserProStatus(private val proReason: ProReason = ProReason.None()) {
	fun userIsPro(): Boolean = proReason !is ProReason.None
	fun proReason() = proReason

	companion object {
		fun fromProStatus(reason: ProReason) = UserProStatus(reason)
	}
}
