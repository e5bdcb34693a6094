/*
 * Draws one choice option row by passing the chosen and focused flags, the click handler, a
 * leading slot and the option's text to ChoiceOptionShell. The leading slot follows the question's
 * selection mode: single and multiple questions show a selection mark, and immediate questions
 * show the option's tinted icon.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import com.welterex.neo.ui.foundation.text.asString
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon

/** Renders one selectable option row. */
@Composable
fun ChoiceOptionButton(
    option: ChoiceOption,
    question: ChoiceQuestion,
    chosen: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
) {
    ChoiceOptionShell(
        chosen = chosen,
        onClick = onClick,
        testTag = "choice-tab-option",
        leading = { ChoiceOptionLeading(question = question, option = option, chosen = chosen) },
        focused = focused,
    ) {
        // weight(1f) lets the text fill the row width left after the leading slot.
        BasicText(
            text = option.text.asString(),
            modifier = Modifier.weight(1f),
            style = LocalTextStyle.current,
        )
    }
}

/** Leading slot of an option row: a selection mark, or the option's icon for immediate questions. */
@Composable
fun ChoiceOptionLeading(
    question: ChoiceQuestion,
    option: ChoiceOption?,
    chosen: Boolean,
) {
    when (question.selection) {
        ChoiceSelection.Single,
        ChoiceSelection.Multiple -> ChoiceSelectionMark(
            selection = question.selection,
            chosen = chosen,
        )
        ChoiceSelection.Immediate -> {
            val icon = option?.icon
            // A null option, or one without an icon, gets a spacer of the same iconSize, so row
            // text stays aligned.
            if (option == null || icon == null) {
                Spacer(Modifier.size(ChoiceDefaults.iconSize))
            } else {
                // The option's label, not its displayed text, serves as the icon's content
                // description.
                Icon(
                    key = icon,
                    contentDescription = option.label.asString(),
                    modifier = Modifier.size(ChoiceDefaults.iconSize),
                    colorFilter = ColorFilter.tint(mutedContentColor),
                )
            }
        }
    }
}
