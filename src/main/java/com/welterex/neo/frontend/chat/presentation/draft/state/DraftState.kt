/*
 * Stores drafts per slot in an immutable map together with the shown slot; each change returns a
 * new copy, and a slot with no entry reads as SlotContent.EMPTY.
 */
package com.welterex.neo.frontend.chat.presentation.draft.state

import com.welterex.neo.frontend.chat.presentation.draft.DraftSlot
import com.welterex.neo.plugin.engine.core.ChatId

/**
 * Slot-keyed draft store. Empty slots are dropped.
 */
data class DraftState(
    val slots: Map<DraftSlot, SlotContent> = emptyMap(),
    val shown: DraftSlot = DraftSlot.Unstarted,
) {
    val shownContent: SlotContent get() = of(shown)

    /**
     * A missing key, such as one removed by put, yields EMPTY, so callers never receive null.
     */
    fun of(slot: DraftSlot): SlotContent = slots[slot] ?: SlotContent.EMPTY

    /** [draft] empty → the slot is dropped; otherwise the slot holds it. */
    fun put(slot: DraftSlot, draft: SlotContent): DraftState =
        if (draft == SlotContent.EMPTY) copy(slots = slots - slot)
        else copy(slots = slots + (slot to draft))

    /** Read-modify-write of one slot through [put] (the empty-drops rule included). */
    fun update(slot: DraftSlot, change: (SlotContent) -> SlotContent): DraftState =
        put(slot, change(of(slot)))

    /** `shown` if it is [chatId]'s started slot, otherwise null. */
    fun editableSlot(chatId: ChatId): DraftSlot.Started? =
        DraftSlot.Started(chatId).takeIf { it == shown }
}
