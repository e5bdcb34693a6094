/*
 * Shows a delete trigger that, once pressed, swaps in place for a confirm-and-cancel pair until
 * one of them is chosen. DeleteWithConfirmation holds the single armed flag and picks which of the
 * two to render. DeleteConfirmation draws the pair and grabs focus. Every path through confirm or
 * cancel clears the flag before running the caller's callback.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Default test tag for the cancel button, so tests can find it when callers pass no cancelTag of
 * their own.
 */
private const val CANCEL_TAG = "delete-confirmation-cancel"

/**
 * Slot-based destructive action flow for row/menu delete triggers.
 *
 * The trigger flips in place into an error-colored affirm label and a cancel button.
 * The armed state is remembered and reset whenever [resetKey] changes.
 */
@Composable
fun DeleteWithConfirmation(
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    onRequest: () -> Unit = {},
    onCancel: () -> Unit = {},
    cancelTag: String = CANCEL_TAG,
    resetKey: Any? = null,
    trigger: @Composable (() -> Unit) -> Unit,
) {
    // Keying remember on resetKey throws the flag away whenever the key changes. For example, a
    // row showing another item starts unarmed again.
    var confirming by remember(resetKey) { mutableStateOf(false) }
    // While armed, the trigger is not composed at all; the confirmation pair takes its place.
    if (confirming) {
        DeleteConfirmation(
            onConfirm =
                remember(confirming, onConfirm) {
                    {
                        // Disarming before onConfirm means the trigger comes back even if the row
                        // stays on screen after the callback.
                        confirming = false
                        onConfirm()
                    }
                },
            onCancel =
                remember(confirming, onCancel) {
                    {
                        // Cancel also disarms first, then tells the caller.
                        confirming = false
                        onCancel()
                    }
                },
            modifier = modifier,
            cancelTag = cancelTag,
        )
    } else {
        // The trigger slot gets the arming lambda and must call it, for example from its own
        // onClick, to show the confirmation.
        trigger(
            remember(onRequest, confirming) {
                {
                    // onRequest runs before the flip, while the trigger is still the composed
                    // content.
                    onRequest()
                    confirming = true
                }
            },
        )
    }
}

/**
 * Inline explicit-delete confirmation pair for a single row.
 *
 * Replaces an idle delete affordance with two buttons: an affirm with an explicit label in the error color, and a cancel.
 * Both forward to [ActionButton]. The row requests focus when it first appears.
 *
 * @see ActionButton For the underlying action-language primitive.
 */
@Composable
@Suppress("MaxLineLength")
fun DeleteConfirmation(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    cancelTag: String = CANCEL_TAG,
) {
    val firstFocus = remember { FocusRequester() }
    // The effect runs each time DeleteConfirmation enters composition, so every arming asks for
    // focus again.
    LaunchedEffect(Unit) { firstFocus.requestFocus() }
    val tint = NeoColors.of(Severity.Error)
    // The Row is made focusable so the focus request above has a target.
    Row(
        modifier = modifier.focusRequester(firstFocus).focusable(),
        horizontalArrangement = Arrangement.spacedBy(DeleteConfirmationDefaults.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ActionButton(
            onClick = onConfirm,
            modifier = Modifier.padding(horizontal = DeleteConfirmationDefaults.labelPadding),
        ) {
            Icon(key = AllIconsKeys.General.Delete, contentDescription = null, tint = tint)
            Text(
                text = stringResource("foundation.delete.confirm"),
                modifier = Modifier.padding(start = DeleteConfirmationDefaults.labelPadding),
                color = tint,
            )
        }
        // The cancel button shows only an icon and carries cancelTag for lookup in tests.
        ActionButton(
            onClick = onCancel,
            modifier = Modifier.testTag(cancelTag),
        ) {
            Icon(key = AllIconsKeys.Actions.Close, contentDescription = null)
        }
    }
}
