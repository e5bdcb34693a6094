/*
 * Renders a single-line free-text choice row and keeps its editing buffer in step with a
 * caller-owned string. Edits travel outward through a snapshot flow that queues each new value in
 * inFlight before reporting it. Caller values travel inward through a keyed effect that either
 * clears matching echoes from that queue or overwrites the buffer. Focus, clicks on the shell and
 * the Enter key all call onStartTyping, and Enter also submits. The placeholder is stacked under
 * the field while the buffer is empty.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.ui.foundation.text.asString
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * A free-text row inside the shared [ChoiceOptionShell]: a single-line [BasicTextField] that
 * shows the [freeText] placeholder (or its label) as muted text while the buffer is empty.
 *
 * [typing] and [focused] are passed to the shell as separate inputs.
 *
 * [text] is driven by the caller and [onTextChange] is told of every edit. This holds a single
 * [TextFieldState] buffer and reconciles it against inbound values through a FIFO queue of
 * in-flight edits, so an inbound echo of an edit already reported does not overwrite the buffer.
 */
@Composable
public fun ChoiceFreeTextOption(
    freeText: ChoiceFreeText,
    typing: Boolean,
    text: String,
    onStartTyping: () -> Unit,
    onTextChange: (String) -> Unit,
    onSubmit: () -> Unit,
    focused: Boolean = false,
    focusRequester: FocusRequester = remember { FocusRequester() },
    onFocusChange: (Boolean) -> Unit = {},
) {
    // The buffer is created once from the first text, and later caller values reach it only
    // through the inbound effect below.
    val state = remember { TextFieldState(text) }
    // Edits reported to onTextChange that the owner has not yet echoed back as text.
    val inFlight = remember { ArrayDeque<String>() }
    // Both values are read through updated state so that the long-lived collector and the key
    // handler see the latest ones without restarting.
    val currentText by rememberUpdatedState(text)
    val currentOnTextChange by rememberUpdatedState(onTextChange)

    // Inbound leg: text flowing INTO the field from the owner. A strip or replace is written
    // into the buffer here — it is never passed to onTextChange, so it cannot echo.
    LaunchedEffect(text) {
        // For example, with inFlight holding "a", "ab", "abc" and text arriving as "ab", the index
        // is 1, so two entries are removed and "abc" stays queued.
        val echoed = inFlight.indexOf(text)
        if (echoed >= 0) {
            // An echo of our own edit: drop it and every older edit queued before it.
            repeat(echoed + 1) { inFlight.removeFirst() }
        } else {
            // A value that is not in the queue is a change the caller made independently, so none
            // of the pending edits can still be echoed.
            inFlight.clear()
            // This skips writing the buffer when it already holds the caller's value.
            if (state.text.toString() != text) {
                state.edit { replace(0, length, text) }
            }
        }
    }

    // Outbound leg: text edited IN the field. Each edit that differs from the current text is
    // queued as in flight and reported.
    LaunchedEffect(state) {
        // drop(1) skips the value seen when collection starts, which is the current buffer rather
        // than an edit. The filter stops inbound writes from being reported, because currentText
        // already equals the value written, and skips a value the Enter key has just queued.
        snapshotFlow { state.text.toString() }
            .drop(1)
            .filter { it != currentText && it != inFlight.lastOrNull() }
            .collect { edit ->
                inFlight.add(edit)
                // The edit is queued before the callback so that the caller's echo is found in the
                // queue.
                currentOnTextChange(edit)
            }
    }

    // This colour is read once and used for both the typed text and the cursor.
    val contentColor = LocalContentColor.current

    ChoiceOptionShell(
        typing,
        {
            // Clicking the shell moves focus to the field, and the focus gain calls onStartTyping
            // as well.
            focusRequester.requestFocus()
            onStartTyping()
        },
        "choice-tab-free-text-option",
        null,
        focused = focused,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            // The field is drawn after the placeholder in the same Box, so it sits on top of the
            // muted text.
            if (state.text.isEmpty()) {
                // The placeholder, or the label, in the muted colour while the buffer is empty.
                BasicText(
                    text = (freeText.placeholder ?: freeText.label).asString(),
                    style = LocalTextStyle.current.copy(color = mutedContentColor),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Always an editable, focusable field. A focus gain reports onFocusChange and calls
            // onStartTyping; a focus loss only reports onFocusChange.
            BasicTextField(
                state = state,
                lineLimits = TextFieldLineLimits.SingleLine,
                textStyle = LocalTextStyle.current.copy(color = contentColor),
                cursorBrush = SolidColor(contentColor),
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .onFocusChanged {
                        onFocusChange(it.isFocused)
                        if (it.isFocused) onStartTyping()
                    }
                    .onPreviewKeyEvent { event ->
                        val enter = event.key == Key.Enter
                        // Only key-down submits, so one press submits once.
                        if (enter && event.type == KeyEventType.KeyDown) {
                            // Report the buffer's current value first if it differs from the
                            // owner's text, then submit.
                            val typed = state.text.toString()
                            // The collector may not have reported the latest buffer yet, so the
                            // owner gets it here, before onSubmit runs.
                            if (typed != currentText && typed != inFlight.lastOrNull()) {
                                inFlight.add(typed)
                                currentOnTextChange(typed)
                            }
                            onStartTyping()
                            onSubmit()
                        }
                        // Every Enter event, whether down or up, is consumed, so the field never
                        // handles Enter itself, while other keys pass through.
                        enter
                    }
                    .testTag("choice-tab-free-text-field"),
            )
        }
    }
}
