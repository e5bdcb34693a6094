/*
 * Lays out a full-width collapsible section header made of a caller-supplied title, an optional
 * status dot, an optional count, and a chevron that appears only when a toggle callback exists.
 * The style decides how clicks are wired. HoverRow hands the click and hover to hoverRowSurface
 * along with an expand or collapse description. Plain adds a clickable only when onToggle is
 * non-null.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.ui.foundation.card.hoverRowSurface
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** 折叠段头 chevron 图标的测试标记。 */
internal const val COLLAPSIBLE_HEADER_CHEVRON_TEST_TAG = "collapsible-header-chevron"

/**
 * 可折叠段头的统一布局：标题（左）+ 状态点 + 计数（可选）+ chevron（右）。
 *
 * chevron 方向随展开态决定（收起显示向下箭头、展开时显示向上箭头），收起时仍可见以暗示"可展开"。
 *
 * @param indication 状态指示；为 `null` 时不绘制状态点。
 * @param count 计数文案；为 `null` 时不绘制计数。
 * @param expanded 当前展开态；用于决定 chevron 方向。
 * @param onToggle 展开/折叠回调；为 `null` 时不渲染 chevron（无法折叠）。
 * @param modifier 外层修饰符；段头宽度填满。
 * @param style header 交互强度；[CollapsibleHeaderStyle.Plain] 无 hover 层，[CollapsibleHeaderStyle.HoverRow]
 *   叠加 [hoverRowSurface] 的浮出态。
 * @param interactionSource 点击/悬停的交互源。
 * @param title 标题内容，置于段头最左。
 */
@Composable
internal fun CollapsibleHeader(
    indication: ToolStatusIndication?,
    count: String?,
    expanded: Boolean,
    onToggle: (() -> Unit)?,
    modifier: Modifier = Modifier,
    style: CollapsibleHeaderStyle = CollapsibleHeaderStyle.Plain,
    interactionSource: MutableInteractionSource? = remember { MutableInteractionSource() },
    title: @Composable RowScope.() -> Unit,
) {
    // The click modifier is built first so it can be chained after fillMaxWidth on the caller's
    // modifier.
    val hoverMod = when (style) {
        // The description names the action a click would perform, so when expanded is true it
        // resolves the collapse key.
        CollapsibleHeaderStyle.HoverRow -> Modifier.hoverRowSurface(
            interactionSource = interactionSource ?: remember { MutableInteractionSource() },
            onClickLabel = stringResource(
                if (expanded) "tool.section.collapse" else "tool.section.expand",
            ),
            onClick = onToggle,
        )
        // Without a toggle, Plain falls back to the empty Modifier and leaves the header
        // non-interactive.
        CollapsibleHeaderStyle.Plain -> onToggle
            ?.let {
                // Uses the ambient LocalIndication so that press feedback matches the theme
                // default.
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    onClick = it,
                )
            }
            ?: Modifier
    }
    // Arrangement.spacedBy only spaces children that are actually emitted, so a missing dot or
    // count leaves no gap.
    Row(
        modifier = modifier.fillMaxWidth().then(hoverMod),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ChatSpacing.HeaderContent),
    ) {
        title()
        indication?.let { ToolStatusDot(it) }
        // The count never wraps and stays on one line in the header-line variant of the secondary
        // text style.
        count?.let {
            BasicText(
                it,
                style = toolSecondaryTextStyle.onHeaderLine(),
                softWrap = false,
                maxLines = 1,
            )
        }
        // The chevron depends on onToggle and not on style, so a header that cannot be toggled
        // shows no arrow in either style.
        if (onToggle != null) {
            // The arrow points up when expanded and down when collapsed, and it has no content
            // description of its own.
            Icon(
                key = if (expanded) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown,
                contentDescription = null,
                modifier = Modifier.size(TOOL_HEADER_ICON_SIZE)
                    .testTag(COLLAPSIBLE_HEADER_CHEVRON_TEST_TAG),
            )
        }
    }
}
