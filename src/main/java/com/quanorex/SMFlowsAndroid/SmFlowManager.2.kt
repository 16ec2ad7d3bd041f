package com.quanorex.SMFlowsAndroid

class SmFlowManager {
    companion object {
        var instance : SmFlowManager = SmFlowManager()
    }

    /**
     * Must be assigned before first read; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var delegate : SmFlowDelegate

}
