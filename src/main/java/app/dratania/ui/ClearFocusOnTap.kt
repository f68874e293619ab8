/*
 * Clears the current focus on each tap, suspending in the pointer-input block while
 * detectTapGestures listens.
 */
package app.dratania.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.clearFocusOnTap(focusManager: FocusManager) {
    detectTapGestures(
        onTap = {
            focusManager.clearFocus()
        }
    )
}
