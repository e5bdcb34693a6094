/*
 * Renders the changes tab's bulk actions as one row: reject-all first, then accept-all, separated
 * by a fixed spacer. Both buttons take showText from the receiving ChangesTabScope and pass their
 * clicks to its revertAll and acceptAll. The scope therefore supplies both the state and the
 * behaviour, and this function only lays them out.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.chat.presentation.theme.ChangesTabDefaults
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabAction
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun ChangesTabScope.AcceptRejectAll(
    modifier: Modifier = Modifier,
) {
    // The modifier applies to the whole row, not to either button, and the buttons are vertically
    // centered within the row.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DisclosureTabAction(
            text = stringResource("prompt.changes.rejectAll"),
            iconKey = AllIconsKeys.Actions.Rollback,
            showText = showText,
            onClick = ::revertAll,
        )

        // The gap comes from ChangesTabDefaults.actionsSpacing, so changing that theme value
        // changes the space between the two actions.
        Spacer(Modifier.width(ChangesTabDefaults.ActionsSpacing))

        DisclosureTabAction(
            text = stringResource("prompt.changes.acceptAll"),
            iconKey = AllIconsKeys.Actions.Checked,
            showText = showText,
            onClick = ::acceptAll,
        )
    }
}
