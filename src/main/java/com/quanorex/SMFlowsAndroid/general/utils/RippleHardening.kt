package com.quanorex.SMFlowsAndroid.general.utils

import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Composable that disables the ripple effect for its content.
 *
 * Use this to wrap UI components where you want to prevent the default
 * Material ripple from appearing on click interactions.
 *
 * #### Example
 * ```kotlin
 * NoRipple {
 *     Button(onClick = { }) {
 *         Text("No Ripple")
 *     }
 * }
 * ```
 */
@Composable
fun NoRipple(content: @Composable () -> Unit) {
    // Providing null for the ripple configuration turns off the Material3 ripple for every
    // descendant composable in content.
    CompositionLocalProvider(LocalRippleConfiguration provides null, content)
}
