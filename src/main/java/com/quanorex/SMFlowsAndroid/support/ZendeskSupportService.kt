package com.quanorex.SMFlowsAndroid.support

import android.content.Context
import android.os.Build
import com.quanorex.SMFlowsAndroid.logging.LogUtility
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a support request to the Zendesk help desk that zendeskAppName names
 * (https://<zendeskAppName>.zendesk.com): each attachment is uploaded first, then an anonymous
 * request is created with the upload tokens. The system property "zendesk.baseUrl" points the
 * service at another help desk address (a local one in runs and tests).
 */
object ZendeskSupportService {

    /**
     * Every POST gets 15 s to connect and 15 s for each read.
     */
    private const val TIMEOUT_MS = 15000

    suspend fun submit(
        context: Context?,
        zendeskAppName: String,
        appId: String,
        email: String?,
        topicZendeskValue: String?,
        subject: String?,
        description: String?,
        attachments: List<SupportAttachment>?,
    ): SupportSubmitResult = withContext(Dispatchers.IO) {
        try {
            // The system property takes precedence over zendeskAppName. The tests point it at a
            // local help desk.
            val baseUrl = System.getProperty("zendesk.baseUrl") ?: "https://$zendeskAppName.zendesk.com"
            // Uploads run one after another, in the order of the attachments, before the request
            // is created. If any upload throws, the catch below returns a failure and no request
            // is sent.
            val tokens = attachments.orEmpty().map { attachment ->
                val name = URLEncoder.encode(attachment.filename, "UTF-8")
                val answer = post("$baseUrl/api/v2/uploads.json?filename=$name", attachment.mimeType, attachment.data)
                JSONObject(answer).getJSONObject("upload").getString("token")
            }
            // With no context, or no versionName, the App line shows "null" for the version.
            val version = context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName }
            // The topic, the app and the user's status go with the description, for the agent.
            val body = "${description.orEmpty()}\n\n---\nTopic: ${topicZendeskValue.orEmpty()}\n" +
                    "App: $appId $version (${ProReasonHelper.current()})\n" +
                    "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
            val request = JSONObject()
                .put("requester", JSONObject().put("name", email.orEmpty()).put("email", email.orEmpty()))
                .put("subject", subject.orEmpty())
                .put("comment", JSONObject().put("body", body).put("uploads", JSONArray(tokens)))
            post("$baseUrl/api/v2/requests.json", "application/json",
                JSONObject().put("request", request).toString().toByteArray())
            LogUtility.log(this@ZendeskSupportService, "Support request sent to $zendeskAppName with ${tokens.size} attachments")
            SupportSubmitResult(true, null)
        } catch (e: Exception) {
            LogUtility.error(this@ZendeskSupportService, "Support request to $zendeskAppName failed: $e")
            // errorMessage falls back to toString() when the exception has no message, so a
            // failure always carries a text.
            SupportSubmitResult(false, e.message ?: e.toString())
        }
    }

    /** POSTs the body and returns the answer; a status other than 2xx throws. */
    private fun post(url: String, contentType: String, body: ByteArray): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // Redirects and errors both throw here, and the body of the answer is not read.
            if (code !in 200..299) throw IllegalStateException("HTTP $code from $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
