/*
 * Holds one shared LiveData that briefly carries a string resource id for observers to show, then
 * resets it to null.
 */
package com.quanorex.SMFlowsAndroid.monetization.utility

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GlobalUiManager {
    val message: MutableLiveData<Int?> by lazy {
        MutableLiveData(null)
    }

    private fun showMessage(@StringRes stringId: Int) {
        // The work runs on an IO thread, so postValue is needed; posts that land close together
        // may merge, and observers may then see only the later null.
        CoroutineScope(Dispatchers.IO).launch {
            message.postValue(stringId)
            delay(200)
            message.postValue(null)
        }
    }

    companion object {
        @JvmField val instance = GlobalUiManager()

        fun getInstance(): GlobalUiManager {
            return instance
        }

        fun showMessage(stringId: Int) {
            instance.showMessage(stringId)
        }
    }
}
