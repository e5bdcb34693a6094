package com.welterex.neo.ui.foundation.button

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Content of the cancel action button.
internal val cancelDeleteContent: @Composable RowScope.() -> Unit = {
    Icon(AllIconsKeys.General.Close, stringResource("foundation.delete.cancel"))
}
