/*
 * Shows a one-line bar while a prompt is being edited, with an edit icon, a dimmed single-line
 * preview of the text, and a cancel action. EditTab wraps the shared disclosure tab with expansion
 * turned off and places all visible content in its trailing slot through EditTabRow. The caller's
 * onCancel is passed unchanged to the cancel action's click.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.ui.foundation.disclosure.DisclosureTab
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabAction
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabDefaults
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Public so tests can find the row; it tags the inner row, not the modifier passed to EditTab.
 */
const val EDIT_TAB_TEST_TAG = "editTab"

/**
 * Only displayed as text next to the cancel action.
 */
private const val CANCEL_SHORTCUT: String = "ESC"

@Composable
fun EditTab(
    previewText: String,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fixing expanded to false and passing a null onExpandedChange keep the tab collapsed, so the
    // user cannot toggle it. The unnamed empty lambda fills the parameter that follows trailing.
    DisclosureTab(
        expanded = false,
        onToggle = null,
        tab = { _ -> EditTabRow(previewText = previewText, onCancel = onCancel) },
        {},
        modifier = modifier,
    )
}

@Composable
private fun EditTabRow(
    previewText: String,
    onCancel: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = DisclosureTabDefaults.contentHorizontalPadding,
                ).testTag(EDIT_TAB_TEST_TAG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description comes from the edit title resource, so the icon names the tab for
        // accessibility.
        Icon(
            key = AllIconsKeys.Actions.Edit,
            contentDescription = stringResource("prompt.edit.title"),
            modifier = Modifier.size(DisclosureTabDefaults.iconSize),
        )
        Spacer(Modifier.width(DisclosureTabDefaults.contentSpacing))
        // The preview takes the surrounding text style and color, then drops the color's alpha to
        // 0.62 so it reads as secondary.
        val textStyle = LocalTextStyle.current
        val textColor = LocalContentColor.current
        // weight(1f) gives the preview the width left after the icon, spacers and action. Long
        // text is then cut to one line with an ellipsis instead of pushing the cancel action off
        // the row.
        BasicText(
            text = previewText,
            modifier = Modifier.weight(1f),
            style = textStyle.copy(color = textColor.copy(alpha = 0.62f)),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.width(DisclosureTabDefaults.contentSpacing))
        // The third argument, false, is positional; the trailing content shows the shortcut text.
        DisclosureTabAction(
            text = stringResource("prompt.edit.cancel"),
            iconKey = AllIconsKeys.Actions.Cancel,
            showText = false,
            onClick = onCancel,
        ) {
            Text(CANCEL_SHORTCUT)
        }
    }
}
