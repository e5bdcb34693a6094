/*
 * Builds account panel sections as a full-width column. Its header row shows a semibold title,
 * then optional trailing text and/or an optional trailing composable. The caller's content follows
 * below the header. A second composable draws an icon centered in a small circle tinted with the
 * info severity color. Both take their sizes and spacing from AccountPanelDefaults.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.account.presentation.theme.AccountPanelDefaults
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.section.InfoSectionDefaults
import com.welterex.neo.ui.foundation.theme.NeoColors
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

@Composable
fun AccountPanelSection(
    title: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AccountPanelDefaults.SectionContentSpacing),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.RowSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = JewelTheme.globalColors.text.info,
                fontSize = InfoSectionDefaults.TitleSize,
                fontWeight = FontWeight.SemiBold,
            )
            // The title has no weight, so it keeps its natural width. Weighted children share what
            // remains: if both trailing and trailingContent are given, each gets half. The text is
            // end-aligned and held to one ellipsized line so a long value never wraps the header.
            if (trailing != null) {
                Text(
                    text = trailing,
                    modifier = Modifier.weight(1f),
                    color = JewelTheme.globalColors.text.info,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // CenterEnd keeps the supplied composable against the row's right edge, whatever width
            // the weight leaves it.
            if (trailingContent != null) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    trailingContent()
                }
            }
        }
        // Content runs in the outer ColumnScope, so its children are spaced by
        // sectionContentSpacing, as the header is.
        content()
    }
}

@Composable
fun AccountIconCircle(
    icon: IconKey,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // One color serves twice: the icon is drawn with it, and it fills the circle background at 12%
    // alpha.
    val tint = NeoColors.of(Severity.Info)
    Box(
        modifier = modifier
            .size(AccountPanelDefaults.IconCircleSize)
            .background(color = tint.copy(alpha = AccountPanelDefaults.IconCircleFillAlpha), shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, modifier = Modifier.size(AccountPanelDefaults.IconSize), tint = tint)
    }
}

/** A value line in an account section, capped at [AccountPanelDefaults.ValueMaxLines]. */
@Composable
fun AccountValue(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(text = text, modifier = modifier, maxLines = AccountPanelDefaults.ValueMaxLines, overflow = TextOverflow.Ellipsis)
}
