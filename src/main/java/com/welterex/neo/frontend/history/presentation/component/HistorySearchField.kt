/*
 * Provides two pieces for a history search field: a localized search label and a find icon.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun SearchLabel() {
    Text(stringResource("history.search"))
}

@Composable
fun SearchIcon() {
    // A null description marks the icon as decorative, so accessibility services skip it.
    Icon(key = AllIconsKeys.Actions.Find, contentDescription = null)
}
