/*
 * Layout constants for chat config settings: the spacing between setting rows and the fixed width
 * of each setting label.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object ChatConfigSettingsDefaults {

    /**
     * Отступ между строками настроек.
     * */
    val RowSpacing: Dp = 8.dp

    /**
     * Ширина лейбла настройки.
     * */
    val LabelWidth: Dp = 96.dp
}
