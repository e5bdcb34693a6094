/*
 * Shows a caller-given shortcut string as muted single-line info text, tagged so that tests can
 * find the hint node.
 */
package com.welterex.neo.frontend.chat.presentation.component.shortcut

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.jewel.ui.component.InfoText

/** 快捷键提示的测试标记，通过 testTag 定位提示节点。 */
const val SHORTCUT_HINT_TEST_TAG = "shortcutHint"

/**
 * 快捷键提示：以弱化文本样式标注操作所对应的组合键。
 *
 * [keys] 由调用方传入（如 `"Ctrl+Enter"`），使用 [InfoText] 单行展示。
 *
 * @param keys 快捷键字串，原样展示。
 * @param modifier 外层修饰符。
 */
@Composable
fun ShortcutHint(
    keys: String,
    modifier: Modifier = Modifier,
) {
    // The test tag is appended to the caller's modifier, so the tag is always present whatever
    // modifier is passed.
    InfoText(
        text = keys,
        modifier = modifier.testTag(SHORTCUT_HINT_TEST_TAG),
        maxLines = 1,
    )
}
