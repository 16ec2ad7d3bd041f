package com.quanorex.SMFlowsAndroid.monetization.interfaces

import com.quanorex.SMFlowsAndroid.model.UserProStatus
import com.quanorex.SMFlowsAndroid.model.initstatus.BaseStatus

/**
 * Questa interfaccia fornisce dei callback per sapere quando uno stato è cambiato
 */
interface InitCallbackInterface {
    /**
     * Invoked with the new state once remote configuration finishes.
     */
    fun remoteConfigDone(newStatus: BaseStatus)
    fun monetizationDone(success: Boolean)

    /**
     * Invoked whenever the user's pro status changes after a subscription update.
     */
    fun onSubscriptionUpdate(newProStatus: UserProStatus)
}
