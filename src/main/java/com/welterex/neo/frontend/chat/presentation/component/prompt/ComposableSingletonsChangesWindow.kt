/*
 * Holds two shared composable lambdas that draw nothing; each takes a receiver scope, so it can
 * fill a scoped content slot.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable

/**
 * ChangesWindow 中复用的可组合 lambda：空的 tab 与文件内容插槽。
 */
@Suppress("TestFunctionName")
public object ComposableSingletonsChangesWindow {
    internal val emptyChangesTabContent: @Composable() ChangesTabScope.() -> Unit = {
    }

    internal val emptyChangedFileContent: @Composable() ChangedFileScope.() -> Unit = {
    }

}
