// Stand-in for the Dornetia paywall SDK's paywall screen, which no registry serves: the placement
// name and a Close button; Close, back or finish() report a declined paywall.
package com.dornetia.sdk.paywall.view

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dornetia.sdk.Dornetia

class DornetiaPaywallActivity : Activity() {
    companion object {
        const val EXTRA_PRESENTATION_ID = "com.dornetia.sdk.presentation_id"
    }

    private var presentationId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getIntExtra(EXTRA_PRESENTATION_ID, -1)
        val info = Dornetia.instance.paywallInfo(id) ?: return finish()
        presentationId = id
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        val title = TextView(this)
        title.text = info.name
        title.gravity = Gravity.CENTER
        layout.addView(title)
        val close = Button(this)
        close.text = "Close"
        close.setOnClickListener { finish() }
        layout.addView(close)
        setContentView(layout)
        if (savedInstanceState == null) Dornetia.instance.paywallOpened(id)
    }

    @Deprecated("Back closes the paywall like the Close button")
    override fun onBackPressed() {
        finish()
    }

    override fun finish() {
        if (presentationId >= 0) Dornetia.instance.paywallClosed(presentationId)
        presentationId = -1
        super.finish()
    }
}
