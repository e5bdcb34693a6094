package com.welterex.neo.frontend.chat.presentation.component.message.scroll

// Позиция «первый видимый элемент + сколько пикселей его проскроллили» (как в LazyListState).
data class ChatScrollPosition(val index: Int, val offset: Int)
