/*
 * Sizing for the error status bar's buttons, whose height tracks ChatSpacing.RowFooterHeight
 * (20dp).
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.unit.dp

object ErrorStatusBarDefaults {
    val ButtonHeight = ChatSpacing.RowFooterHeight
    val IconSize = 16.dp
    val IconLabelSpacing = 4.dp
    val ButtonPadding = 4.dp

    val RetryLabelMinWidth = 300.dp
    val StopLabelMinWidth = 380.dp
}
