// Stand-in for the Dornetia paywall SDK's activity provider, which no registry serves.
package com.dornetia.sdk.misc

import android.app.Activity

interface ActivityProvider {
    fun getCurrentActivity(): Activity?
}
