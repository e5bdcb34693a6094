package com.welterex.neo.frontend.chat.presentation.component.message

import com.welterex.neo.frontend.chat.presentation.state.ChatCardTarget

/** Запрос раскрытия карточки, относящейся к [target]. */
class CardRevealRequest(val target: ChatCardTarget)
