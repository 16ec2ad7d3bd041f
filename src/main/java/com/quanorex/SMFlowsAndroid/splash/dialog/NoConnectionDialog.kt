package com.quanorex.SMFlowsAndroid.splash.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.quanorex.SMFlowsAndroid.R

/**
 * Shown by SmFlowManager.init when there is no internet. It can't be cancelled: Retry runs
 * onRetry (init again) and closes the dialog.
 */
class NoConnectionDialog(private val onRetry: () -> Unit = {}) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is set on the fragment, not on the built dialog. A DialogFragment lets back presses
        // and outside taps close the dialog only when the fragment is cancelable, so Retry is the
        // only way out.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.no_connection_title)
            .setMessage(R.string.no_connection_description)
            .setPositiveButton(R.string.no_connection_retry) { _, _ -> onRetry() }
            .create()
    }
}
