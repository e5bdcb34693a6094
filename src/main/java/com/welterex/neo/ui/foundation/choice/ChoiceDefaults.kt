/*
 * Holds the fixed dimensions and one ratio shared by the choice panel's header, option rows,
 * options block, question tabs, selection marks and step and submit buttons, so their spacing
 * stays consistent. Some values are taken from other components' defaults: the disclosure tab's
 * horizontal padding and the circle icon button's size and border. Changing those defaults
 * therefore also moves this panel. The submit-button paddings are computed from the step-button
 * size and the icon size, so the icon sits within a footprint the size of a step button. The
 * object's properties initialize top to bottom, so a value derived from another must come after
 * it.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.button.CircleIconButtonDefaults
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabDefaults
import com.welterex.neo.ui.foundation.theme.NeoShapes

/** Shared choice-panel tuning values. */
object ChoiceDefaults {
    /**
     * Horizontal inset of the panel rows, matching the disclosure tab's content padding.
     */
    val rowHorizontalPadding = DisclosureTabDefaults.contentHorizontalPadding

    /** Size of the panel icons. */
    val iconSize = 12.dp

    /** Thickness of dividers. */
    val dividerThickness = 1.dp

    /** Vertical inset of the panel header row. */
    val headerVerticalPadding = 6.dp

    /** Gap between the header's elements. */
    val headerContentSpacing = 6.dp

    /** Minimum height of each option row. */
    val optionRowMinHeight = 30.dp

    /** Vertical inset inside bordered option-row buttons. */
    val optionRowVerticalPadding = 4.dp

    /** Horizontal inset of the block that holds the option rows. */
    val optionsBlockHorizontalPadding = 28.dp

    /** Vertical inset of the options block. */
    val OptionsBlockVerticalPadding = 6.dp

    /** Gap between consecutive option rows. */
    val OptionSpacing = 6.dp

    /** Shape of the bordered option-row buttons. */
    val optionButtonShape: RoundedCornerShape = NeoShapes.extraSmall

    /** Thickness of the bordered option-row buttons. */
    val optionButtonBorderThickness = 1.dp

    /** Cap on the panel's height. */
    val panelMaxHeight = 240.dp

    /** Top offset of the Done/Details toggle. */
    val detailToggleTopPadding = 2.dp

    /** Gap between the Details toggle and its trailing Done hint on the shared row. */
    val detailToggleGap = 8.dp

    /** Vertical inset below a question-jump pill. */
    val jumpPillBottomPadding = 6.dp

    /** Thickness of the question-tab selection marks. */
    val selectionMarkBorderThickness = 1.dp

    /** Corner radius of the tab selection-square mark. */
    val selectionSquareCornerRadius = 2.dp

    /** Thickness of the check-mark stroke. */
    val checkMarkThickness = 1.5.dp

    /** Selected-dot diameter relative to the mark's outer diameter. */
    const val SelectionDotRatio = 0.5f

    /** Horizontal inset of the question-tabs row. */
    val questionTabsHorizontalPadding = 12.dp

    /** Vertical inset inside question-tab chips. */
    val questionTabsVerticalPadding = 4.dp

    /** Maximum width of a question-tab label. */
    val questionTabLabelMaxWidth = 160.dp

    /** Trailing gap reserved on the title row. */
    val titleLineEndPadding = 12.dp

    /** Diameter of the ↑/↓ step buttons, shared with [CircleIconButtonDefaults]. */
    val StepButtonSize = CircleIconButtonDefaults.size

    /** Thickness of the ↑/↓ step-button border, shared with [CircleIconButtonDefaults]. */
    val stepButtonBorderThickness = CircleIconButtonDefaults.borderThickness

    /**
     * End padding of the submit button: half the difference between the step-button size and
     * the icon size. The start padding adds a further 3.dp.
     */
    val SubmitButtonEndPadding = (ChoiceDefaults.StepButtonSize - ChoiceDefaults.iconSize) / 2
    /**
     * Keep this line after SubmitButtonEndPadding, because reading a property declared later in
     * the object would see it before it is set. For example, if StepButtonSize were 24.dp, the end
     * padding is (24 − 12) / 2 = 6.dp and this becomes 9.dp. The icon then sits 3.dp further from
     * the start edge than from the end edge.
     */
    val submitButtonStartPadding = ChoiceDefaults.SubmitButtonEndPadding + 3.dp
}
