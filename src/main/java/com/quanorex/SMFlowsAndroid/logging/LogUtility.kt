/*
 * Writes debug, error and warning lines to Android's log, tagged with the caller's class name and
 * a fixed prefix.
 */
package com.quanorex.SMFlowsAndroid.logging

import android.util.Log

object LogUtility {

	fun log(caller : Any, text : Any?) {
		// A null text prints as "null".
		Log.d(caller::class.java.name, "\uD83D\uDCE2--- $text")
	}
	fun error(caller : Any, text : Any?) {
		Log.e(caller::class.java.name, "\u2757--- $text")
	}

	fun warning(caller : Any, text : Any?) {
		Log.w(caller::class.java.name, "\u26A0\uFE0F--- $text")
	}
}
