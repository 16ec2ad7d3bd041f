package com.quanorex.SMFlowsAndroid.support

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap-to-clear-focus pointer input handler.
 *
 * Use in conjunction with [LocalFocusManager]:
 *
 *     val focusManager = LocalFocusManager.current
 *     val tapClearer = TapClearFocusHandler(focusManager)
 *     Modifier.pointerInput(Unit) { tapClearer.invoke(this) }
 *
 * Suspending handler suitable for [androidx.compose.ui.Modifier.pointerInput].
 */
class TapClearFocusHandler(private val focusManager: FocusManager) {
    /**
     * Suspends for as long as the pointer input block runs; detectTapGestures loops over gestures
     * and returns only when the enclosing coroutine is cancelled.
     */
    suspend operator fun invoke(scope: PointerInputScope) {
        // Any tap that reaches this handler, not consumed by a child, clears focus, which also
        // dismisses the soft keyboard for a focused text field.
        scope.detectTapGestures(
            onTap = { focusManager.clearFocus() }
        )
    }
}
