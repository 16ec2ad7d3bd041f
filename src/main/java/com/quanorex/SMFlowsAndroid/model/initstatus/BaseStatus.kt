/*
 * Status states, each with a message; NetworkError is an Error, so Error checks match it too.
 */
package com.quanorex.SMFlowsAndroid.model.initstatus

sealed class BaseStatus(val message: String) {
	open class Error(message: String) : BaseStatus(message)

	class Loading : BaseStatus("loading")

	class Done : BaseStatus("Done")

	class NetworkError : Error("network_error")
}
