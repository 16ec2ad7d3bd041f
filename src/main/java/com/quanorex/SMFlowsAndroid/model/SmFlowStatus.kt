/*
 * Tracks the state of remote config and monetization as two BaseStatus values, both Loading by
 * default, and derives combined error, loading and network-error checks from them.
 */
package com.quanorex.SMFlowsAndroid.model

import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus

data class SmFlowStatus(
	val remoteConfigStatus: BaseStatus = BaseStatus.Loading(),
	val monetizationStatus: BaseStatus = BaseStatus.Loading()
) {
	companion object {
		fun loading(): SmFlowStatus = SmFlowStatus()
		fun networkError(): SmFlowStatus = SmFlowStatus(
			BaseStatus.NetworkError(),
			BaseStatus.NetworkError()
		)
	}

	fun hasErrors(): Boolean = remoteConfigStatus is BaseStatus.Error || monetizationStatus is BaseStatus.Error
	fun isLoading(): Boolean = remoteConfigStatus is BaseStatus.Loading || monetizationStatus is BaseStatus.Loading
	/**
	 * Both parts must be NetworkError; hasErrors is then also true, since NetworkError extends
	 * Error.
	 */
	fun isNetworkError(): Boolean = remoteConfigStatus is BaseStatus.NetworkError && monetizationStatus is BaseStatus.NetworkError
}
