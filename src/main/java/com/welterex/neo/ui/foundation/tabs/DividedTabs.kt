/*
 * Lays out a horizontal row of pill-shaped tabs for any item type, with thin dividers between
 * neighbours. DividedTabs gives each tab its own interaction source and uses it twice: Tab reads
 * hover from it for its fill, and DividedTabs reads it to decide which dividers to hide. A divider
 * is hidden whenever either tab beside it is selected or hovered. TabDivider snaps out and fades
 * back in when its hidden flag changes.
 */
package com.welterex.neo.ui.foundation.tabs

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.welterex.neo.ui.foundation.motion.Motion
import com.welterex.neo.ui.foundation.prompt.PromptPillDefaults
import com.welterex.neo.ui.foundation.prompt.PromptPillDivider
import com.welterex.neo.ui.foundation.prompt.promptPillHeight
import com.welterex.neo.ui.foundation.theme.InteractionFill
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

@Composable
fun <T> DividedTabs(
    tabs: ImmutableList<T>,
    selected: T?,
    onSelect: (T) -> Unit,
    dividerColor: Color,
    testTag: (T) -> String,
    modifier: Modifier = Modifier,
    label: @Composable (T) -> Unit,
) {
    // One interaction source per tab so each divider adjacent to the selected or hovered tab can
    // hide.
    val tabInteractionSources = remember(tabs) { tabs.map { MutableInteractionSource() } }
    // Keyed on tabs, so changing the list rebuilds every source and drops any current hover;
    // indices here line up with tabs because both lists come from it.
    val tabHovered = tabInteractionSources.map { it.collectIsHoveredAsState().value }
    // A tab lingers when it equals selected or is hovered; a null selected matches no tab unless
    // the list itself holds null.
    val tabLingering = tabs.mapIndexed { index, tab -> tab == selected || tabHovered[index] }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        tabs.forEachIndexed { index, tab ->
            key(tab) {
                if (index > 0) {
                    // Divider at index sits between tabs index-1 and index. For tabs A, B, C with
                    // B selected, both the A|B and B|C dividers are hidden.
                    TabDivider(dividerColor, hidden = tabLingering[index - 1] || tabLingering[index])
                }
                // The same source is passed to clickable inside Tab, which is what feeds the hover
                // state read above.
                Tab(
                    selected = tab == selected,
                    interactionSource = tabInteractionSources[index],
                    onClick = { onSelect(tab) },
                    modifier = Modifier.testTag(testTag(tab)),
                ) {
                    label(tab)
                }
            }
        }
    }
}

/**
 * One tab of [DividedTabs]: the active tab is a centered label chip with the hover wash; idle tabs
 * use the same hover wash.
 */
@Composable
private fun Tab(
    selected: Boolean,
    interactionSource: MutableInteractionSource,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Without a ripple indication, this fill is the only visual hover and selection feedback.
    val fill = InteractionFill.rowFill(hovered = isHovered, selected = selected)
    Box(
        modifier =
            modifier
                .heightIn(min = promptPillHeight())
                .clip(CircleShape)
                .background(fill, CircleShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(
                    horizontal = PromptPillDefaults.horizontalPadding,
                    vertical = PromptPillDefaults.verticalPadding,
                ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Divider between two adjacent tabs: full opacity by default, and it snaps to invisible the moment
 * it becomes [hidden] — when either neighbor is hovered or selected — fading back in once that tab
 * deactivates.
 */
@Composable
private fun TabDivider(color: Color, hidden: Boolean) {
    // The value is remembered once per divider with no key, so it keeps its alpha across
    // recompositions and starts fully visible.
    val alpha = remember { Animatable(1f) }
    // The effect restarts on every change of hidden; a new snapTo cancels any fade still running.
    LaunchedEffect(hidden) {
        if (hidden) {
            alpha.snapTo(0f)
        } else {
            alpha.animateTo(1f, Motion.timed(160))
        }
    }
    // The divider is always drawn and only its opacity changes, so hiding it never shifts the
    // tabs' layout.
    PromptPillDivider(color = color, segments = persistentListOf(), modifier = Modifier.alpha(alpha.value))
}
