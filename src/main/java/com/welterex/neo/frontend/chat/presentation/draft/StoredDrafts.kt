/*
 * Immutable snapshot that SharedDrafts publishes, with read helpers that merge the shared slot
 * table with each place's own unstarted draft and give defaults for missing entries.
 */
package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.frontend.chat.presentation.draft.state.SlotContent

/** [SharedDrafts]が公開する不変の値。 */
data class StoredDrafts(
    val slots: Map<DraftSlot, SlotContent>,
    val unstarted: Map<DraftStore, SlotContent>,
    val shown: Map<DraftStore, ShownSlot>,
) {
    // 未着手のslotは場所ごと、それ以外は共有の表から読む。
    fun of(place: DraftStore, slot: DraftSlot): SlotContent = when (slot) {
        DraftSlot.Unstarted -> unstarted[place] ?: SlotContent.EMPTY
        else -> slots[slot] ?: SlotContent.EMPTY
    }

    /**
     * A place that is not attached reads as the initial shown state rather than null.
     */
    fun shownBy(place: DraftStore): ShownSlot = shown[place] ?: ShownSlot.INITIAL

    fun editorContent(place: DraftStore): EditorContent {
        val shownSlot = shownBy(place)
        return EditorContent(shownSlot.slot, of(place, shownSlot.slot), shownSlot.generation)
    }

    fun slotsOf(place: DraftStore): Map<DraftSlot, SlotContent> {
        // この場所の未着手の下書きは、空でなければUnstartedとして加える。
        val own = of(place, DraftSlot.Unstarted)
        // If the place's own draft is empty, the shared map is returned unchanged, so Unstarted is
        // absent from it.
        return if (own == SlotContent.EMPTY) slots else slots + (DraftSlot.Unstarted to own)
    }
}
