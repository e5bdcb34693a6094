/*
 * Holds two shared composable lambdas for edit-tab slots: one renders a ShortcutHint with the
 * literal key label ESC, the other draws nothing.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable
import com.welterex.neo.frontend.chat.presentation.component.shortcut.ShortcutHint

/**
 * EditTab 中复用的可组合 lambda：空插槽与 ESC 快捷键提示。
 */
@Suppress("TestFunctionName")
public object ComposableSingletonsEditTab {
    internal val escShortcutHint: @Composable() () -> Unit = {
                ShortcutHint("ESC")
            }

    internal val emptySlot: @Composable() () -> Unit = {
    }

}
