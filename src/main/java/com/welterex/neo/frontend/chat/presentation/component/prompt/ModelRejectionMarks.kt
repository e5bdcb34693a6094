/*
 * Shows a warning icon in the prompt toolbar row when input is rejected, and otherwise an empty
 * box of the same size so the toolbar layout never shifts.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** 输入栏轻量拒绝标记。 */
internal const val REJECTION_MARK_TAG = "prompt-rejection-mark"

/**
 * 输入栏工具栏中的拒绝位。非拒绝态保留等尺寸占位，保持工具栏几何不变。
 */
@Composable
internal fun RowScope.RejectionMarkSlot(rejected: Boolean) {
    if (rejected) {
        RejectionWarningIcon()
    } else {
        // Sized with the same promptToolbarIconSize() as the icon, so toggling rejected does not
        // move neighbouring toolbar items.
        Box(modifier = Modifier.size(promptToolbarIconSize()))
    }
}

/** 轻量警告标记。 */
@Composable
internal fun RowScope.RejectionWarningIcon() {
    // Only this icon carries REJECTION_MARK_TAG and the placeholder does not, so a test finds the
    // tag only in the rejected state.
    Icon(
        key = AllIconsKeys.General.Warning,
        contentDescription = null,
        modifier = Modifier
            .size(promptToolbarIconSize())
            .testTag(REJECTION_MARK_TAG),
    )
}
