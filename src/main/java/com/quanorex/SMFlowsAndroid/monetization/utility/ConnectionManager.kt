/*
 * Reports whether the active network uses Wi-Fi or cellular transport. It also offers a suspending
 * poll that repeats this check, pausing between attempts, until one succeeds or the attempts run
 * out.
 */
package com.quanorex.SMFlowsAndroid.monetization.utility

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.delay

internal object ConnectionManager {
    fun checkForInternet(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Any other transport, such as Ethernet, yields false even when the network is connected.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> false
        }
    }

    suspend fun awaitInternet(
        context: Context,
        retries: Int = 8,
        intervalMs: Long = 200,
    ): Boolean {
        repeat(retries) {
            if (checkForInternet(context)) {
                return true
            }
            delay(intervalMs)
        }
        // One last check follows the loop, so the defaults make nine checks across about 1.6 s of
        // waiting; a retries value of zero or less leaves only this single check.
        return checkForInternet(context)
    }
}
