package com.welterex.neo.frontend.chat.presentation.component.message.markdown

/** 菜单的两个标签（复制、追问），在组合期解析后交给条目构造。 */
internal class SelectionLabels(
    val copy: String,
    val ask: String,
)
