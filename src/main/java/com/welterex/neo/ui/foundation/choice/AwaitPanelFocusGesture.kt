/*
 * Moves focus to a choice panel when a pointer goes down inside it, skipping the request when a
 * shared flag says focus is held.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Waits for a pointer-down, consumed or not, then requests panel focus if it is not already held.
 *
 * Runs on [PointerEventPass.Initial] so the gesture is observed before descendants see it.
 */
internal suspend fun AwaitPointerEventScope.awaitPanelFocusGesture(
    panelFocus: FocusRequester,
    hasFocus: MutableState<Boolean>,
) {
    // Accepting already-consumed downs means the focus request still runs even when another
    // handler has claimed the press.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // The flag is only read here, so whoever owns it must keep it in step with the panel's real
    // focus.
    if (!hasFocus.value) panelFocus.requestFocus()
}
