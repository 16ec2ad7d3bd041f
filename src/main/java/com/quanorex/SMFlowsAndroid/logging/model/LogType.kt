/*
 * Lists three log kinds: message, error and warning.
 */
package com.quanorex.SMFlowsAndroid.logging.model

enum class LogType {

	MESSAGE,
	ERROR,
	WARNING
}
