/*
 * Draws a chevron that points up when expanded and down when collapsed, sized by
 * DisclosureTabDefaults.iconSize.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun DisclosureTabChevron(
    expanded: Boolean,
    modifier: Modifier = Modifier,
) {
    // The description is null, so accessibility services treat the chevron as decorative.
    Icon(
        key = if (expanded) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown,
        contentDescription = null,
        modifier = modifier
            .size(DisclosureTabDefaults.iconSize),
    )
}
