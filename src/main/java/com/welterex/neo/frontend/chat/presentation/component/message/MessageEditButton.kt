/*
 * Draws the edit action for a message as an ActionButton that holds an edit icon and passes clicks
 * straight to onEdit. Button size, icon size and tint all come from MessageEditButtonDefaults, so
 * styling changes belong there.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.welterex.neo.frontend.chat.presentation.theme.MessageEditButtonDefaults
import com.welterex.neo.ui.foundation.button.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun MessageEditButton(
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ActionButton(
        onClick = onEdit,
        modifier = modifier.size(MessageEditButtonDefaults.ButtonSize),
    ) {
        Icon(
            key = AllIconsKeys.Actions.Edit,
            contentDescription = "Edit",
            modifier = Modifier.size(MessageEditButtonDefaults.IconSize).alpha(MessageEditButtonDefaults.IconAlpha),
        )
    }
}
