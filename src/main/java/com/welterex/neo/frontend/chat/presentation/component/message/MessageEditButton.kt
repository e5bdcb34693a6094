/*
 * Draws the edit action for a message as an ActionButton that holds an edit icon and passes clicks
 * straight to onEdit. Button size, icon size and tint all come from MessageEditButtonDefaults, so
 * styling changes belong there.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.chat.presentation.theme.MessageEditButtonDefaults
import com.welterex.neo.frontend.generated.resources.Res
import com.welterex.neo.frontend.generated.resources.vuesax_linear_edit
import com.welterex.neo.ui.foundation.button.ActionButton
import org.jetbrains.compose.resources.painterResource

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
            painter = painterResource(Res.drawable.vuesax_linear_edit),
            contentDescription = "Edit",
            tint = MessageEditButtonDefaults.iconTint,
            modifier = Modifier.size(MessageEditButtonDefaults.IconSize),
        )
    }
}
