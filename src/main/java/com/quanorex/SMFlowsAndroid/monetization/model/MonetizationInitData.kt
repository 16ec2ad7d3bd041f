/*
 * Carries the Application, the dornetiaChecksOffline flag (true by default) and optional status
 * callbacks for monetization setup; only application must be given, and onDone defaults to doing
 * nothing.
 */
package com.quanorex.SMFlowsAndroid.monetization.model

import android.app.Application

import com.quanorex.SMFlowsAndroid.model.UserProStatus

class MonetizationInitData(
    val application: Application,
    val dornetiaChecksOffline: Boolean = true,
    val onDone: (Boolean) -> Unit = {},
    val onSubscriptionUpdate: ((UserProStatus) -> Unit)? = null,
    val onOwnershipDetected: ((List<String>) -> Unit)? = null,
    val onRestoreDetected: (() -> Unit)? = null,
    val getUserProStatus: (() -> Boolean)? = null,
)
