/*
 * Gives one screen its view onto SharedDrafts. The store registers itself when built and passes
 * itself as the identity for every read and dispatch. Reads come from the shared stored value,
 * either as snapshots or as flows that skip repeats. The store must be detached when the screen is
 * done with it.
 */
package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.frontend.chat.presentation.draft.state.SlotContent
import com.welterex.neo.plugin.engine.core.ChatId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Holds a screen's view of the shared drafts: a [DraftCommand] comes in, a
 * [DraftChange] comes back.
 */
class DraftStore internal constructor(private val shared: SharedDrafts = SharedDrafts()) {

    /**
     * Attaching in init registers the store before editorContent or any call passes this to
     * shared.
     */
    init {
        shared.attach(this)
    }

    /**
     * The editor content this store shows, folded from the stored drafts. Repeated
     * values are dropped.
     */
    val editorContent: Flow<EditorContent> = shared.stored
        .map { it.editorContent(this) }
        .distinctUntilChanged()

    /**
     * Apply [command] and return the change it made.
     */
    fun dispatch(command: DraftCommand): DraftChange = shared.dispatch(this, command)

    /**
     * What [slot] holds now.
     */
    fun current(slot: DraftSlot): SlotContent =
        shared.stored.value.of(this, slot)

    /**
     * `chatId`'s draft as a [DraftSlot.Started], only while it is the slot this store
     * shows; otherwise `null`.
     */
    fun editableSlot(chatId: ChatId): DraftSlot.Started? {
        val slot = DraftSlot.Started(chatId)
        // Returns the slot only when this store currently shows that chat's started draft; a store
        // showing Unstarted, or another chat, gets null.
        return slot.takeIf { it == shared.stored.value.shownBy(this).slot }
    }

    /**
     * Whether [slot] is on an edit. Emits only when that answer changes.
     */
    fun editing(slot: DraftSlot): Flow<Boolean> =
        shared.stored.map { it.of(this, slot).edit != null }.distinctUntilChanged()

    /** Release this store's hold on the shared drafts. */
    fun detach() {
        // Once detached, this store should not dispatch or read again.
        shared.detach(this)
    }
}
