/*
 * Pairs the slot a place's editor shows with an editor generation, which SharedDrafts advances
 * when the editor must reseed.
 */
package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.frontend.chat.presentation.state.EditorGeneration

/**
 * ある場所のエディターが表示しているslotと、その世代。
 */
data class ShownSlot(val slot: DraftSlot, val generation: EditorGeneration) {
    companion object {
        // 未着手のslotを初期世代で表示している状態。
        val INITIAL = ShownSlot(DraftSlot.Unstarted, EditorGeneration.INITIAL)
    }
}
