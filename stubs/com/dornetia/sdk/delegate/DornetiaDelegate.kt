// Stand-in for the Dornetia paywall SDK's delegate, which no registry serves.
package com.dornetia.sdk.delegate

import com.dornetia.sdk.analytics.dornetia.DornetiaEventInfo

interface DornetiaDelegate {
    fun handleDornetiaEvent(eventInfo: DornetiaEventInfo)
}
