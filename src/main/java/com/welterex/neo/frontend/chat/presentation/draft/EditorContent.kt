package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.frontend.chat.presentation.draft.state.SlotContent
import com.welterex.neo.frontend.chat.presentation.state.EditorGeneration

/**
 * 下書きをエディターに描くために必要なもの一式。
 */
data class EditorContent(
    val slot: DraftSlot,
    val content: SlotContent,
    val generation: EditorGeneration,
)
