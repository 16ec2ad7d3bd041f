package com.quanorex.SMFlowsAndroid.splash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Content of the "RESET ALL" button (internal so other files can use it)
internal val resetButtonContent: @Composable RowScope.() -> Unit = {
    val style = MaterialTheme.typography.bodySmall.copy(
        fontWeight = FontWeight.Bold
    )

    Text(
        text = "RESET ALL",
        modifier = Modifier.padding(4.dp),
        textAlign = TextAlign.Center,
        style = style
    )
}
