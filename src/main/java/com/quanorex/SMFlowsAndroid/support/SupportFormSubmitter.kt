/*
 * Sends the support form's current entries through the dialog's submitForm, then reports the
 * outcome to the user. Field values come from Compose MutableState shared with the form, and the
 * submitting flag is cleared once the call returns.
 */
package com.quanorex.SMFlowsAndroid.support

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/**
 * Handles the submission flow for the support form: marshals the user
 * fields, calls `submitForm`, and translates the result into a Toast
 * + dismiss decision.
 */
class SupportFormSubmitter(
    private val dialog: SMSupportFormDialog,
    private val zendeskAppName: String,
    private val appId: String,
    private val ctx: Context,
    private val onDismiss: () -> Unit,
    private val email: MutableState<String>,
    private val selectedTopic: MutableState<SMSupportFormDialog.SupportTopic>,
    private val subject: MutableState<String>,
    private val description: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) {
    suspend fun submit() {
        // Email, subject and description are trimmed before sending, and attachments are passed as
        // a list of the dialog's attachmentsState at call time.
        val result = dialog.submitForm(
            zendeskAppName,
            appId,
            email.value.trim(),
            selectedTopic.value,
            subject.value.trim(),
            description.value.trim(),
            dialog.attachmentsState.toList()
        )
        submitting.value = false
        Toast.makeText(
            ctx,
            if (result) "Message sent — we'll get back to you soon."
            else "Couldn't send message. Please try again later.",
            Toast.LENGTH_LONG
        ).show()
        // On failure the form stays open with the user's entries intact, so they can retry.
        if (result) {
            onDismiss()
        }
    }
}
