package com.welterex.neo.frontend.chat.presentation.component.message.scroll

// Строка списка чата для скроллбара: ключ строки и её вид.
data class ChatScrollLine(val key: String, val kind: ChatRowKind)
