package com.quanorex.SMFlowsAndroid.monetization.interfaces

/// Il tipo di stato di sottoscrizione. I possibili casi sono
///    - active: se è stata verificata un'entitlement
enum class SubStatus {
    /**
     * UNKNOWN means the status has not been determined yet, distinct from INACTIVE.
     */
    UNKNOWN,
    ACTIVE,
    INACTIVE
}
