// Stand-in for Jewel's style accessors (org.jetbrains.jewel.ui.theme): each reads the current theme's style.
package org.jetbrains.jewel.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalJewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.ComboBoxStyle
import org.jetbrains.jewel.ui.component.styling.MenuStyle
import org.jetbrains.jewel.ui.component.styling.PopupContainerStyle
import org.jetbrains.jewel.ui.component.styling.ScrollbarStyle
import org.jetbrains.jewel.ui.component.styling.TooltipStyle

/**
 * Each accessor here reads one field of the styles held by LocalJewelTheme, while Jewel's
 * accessors each read their own composition local, such as LocalDefaultButtonStyle.
 */
val JewelTheme.defaultButtonStyle: ButtonStyle
    @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.styles.defaultButton

val JewelTheme.outlinedButtonStyle: ButtonStyle
    @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.styles.outlinedButton

val JewelTheme.menuStyle: MenuStyle
    @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.styles.menu

val JewelTheme.popupContainerStyle: PopupContainerStyle
    @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.styles.popupContainer

val JewelTheme.comboBoxStyle: ComboBoxStyle
    @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.styles.comboBox

val JewelTheme.tooltipStyle: TooltipStyle
    @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.styles.tooltip

val JewelTheme.scrollbarStyle: ScrollbarStyle
    @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.styles.scrollbar
