/*
 * Draws a full-width vertical stack of radio-style cards, one per option, in list order. Each card
 * is selected only when its id equals selectedId, and a click just reports that id through
 * onSelect. The caller owns the selection and must pass the new id back before the highlight
 * moves. A selected card gets the focused accent and a wider border.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.Badge
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.theme.NeoColors
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/**
 * Radio选项卡: id 与 [selectedId] 相等的卡片为选中, 点击卡片以其 id 回调 [onSelect].
 */
@Composable
public fun OptionCards(
    options: ImmutableList<OptionCard>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // selectableGroup marks the column as one group, so accessibility services treat the
    // selectable cards inside it as a single radio set.
    Column(
        modifier = modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(OptionCardsDefaults.spacing),
    ) {
        // A null selectedId leaves every card unselected, and options that share an id are all
        // selected together.
        options.forEach { option ->
            OptionCardItem(
                option = option,
                selected = option.id == selectedId,
                onClick = { onSelect(option.id) },
            )
        }
    }
}

@Composable
private fun OptionCardItem(
    option: OptionCard,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val accent = NeoColors.focused
    val borderColor = if (selected) accent else NeoColors.border
    // padding is applied last, so the border and the selectable click target cover the whole card
    // and only the text is inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(OptionCardsTestTags.option(option.id))
            .border(
                width = when {
                    // The selected card's border is both wider and accent-colored, so the
                    // selection shows through more than color alone.
                    selected -> OptionCardsDefaults.selectedBorderWidth
                    else -> OptionCardsDefaults.borderWidth
                },
                color = borderColor,
                shape = OptionCardsDefaults.shape,
            )
            .selectable(
                selected = selected,
                role = Role.RadioButton, onClick = onClick,
            )
            .padding(OptionCardsDefaults.padding),
    ) {
        Text(
            text = option.title.asString(),
            fontWeight = FontWeight.SemiBold,
        )
        // Badge and description are optional, and a null value skips that row.
        option.badge?.let { Badge(it.asString(), Severity.Info) }
        option.description?.let {
            Text(
                text = it.asString(),
                color = JewelTheme.globalColors.text.info,
            )
        }
    }
}
