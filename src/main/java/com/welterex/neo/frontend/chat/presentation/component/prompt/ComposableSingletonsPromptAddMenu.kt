/*
 * Holds two shared composable lambdas, each building one Add menu entry by passing an icon key and
 * a localized label to AddMenuRow.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Prompt 工具栏 Add 菜单的菜单项内容：添加文件与添加上下文。
 */
@Suppress("TestFunctionName")
public object ComposableSingletonsPromptAddMenu {
    internal val addFileRow: @Composable() () -> Unit = {
            AddMenuRow(AllIconsKeys.Actions.MenuOpen, stringResource("prompt.add.file"))
        }

    /**
     * Pairs the general Add icon with the context label, in the same row shape as the file entry.
     */
    internal val addContextRow: @Composable() () -> Unit = {
            AddMenuRow(AllIconsKeys.General.Add, stringResource("prompt.add.context"))
        }

}
