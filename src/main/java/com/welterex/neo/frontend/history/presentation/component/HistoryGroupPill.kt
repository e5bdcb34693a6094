/*
 * Shows the localized text for the "action.newChat" key as a plain label, with no click handling.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Text

@Composable
fun NewChatLabel() {
    Text(stringResource("action.newChat"))
}
