/*
 * Keeps drafts shared by several DraftStore places and publishes each change as a whole
 * StoredDrafts snapshot. A place is attached, sends commands through dispatch, and is later
 * detached. dispatch lets DraftReducer compute the new state, then writes the shared slots, the
 * place's unstarted draft and its shown slot back together under the lock.
 */
package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.frontend.chat.presentation.draft.editor.EditorEffect
import com.welterex.neo.frontend.chat.presentation.draft.editor.editorEffect
import com.welterex.neo.frontend.chat.presentation.draft.reducer.DraftReducer
import com.welterex.neo.frontend.chat.presentation.draft.state.DraftState
import com.welterex.neo.frontend.chat.presentation.draft.state.SlotContent

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 複数の[DraftStore]の間で共有される下書き群。
 *
 * 全ての書き込みはロックの中で現在の値を読み、新しい[StoredDrafts]として公開する。
 */
class SharedDrafts {
    // 読み取りから公開までを一つのロックで守り、同時に来た更新が互いの結果を上書きしないようにする。
    private val lock = ReentrantLock()
    private val mutableStored = MutableStateFlow(
        StoredDrafts(emptyMap(), emptyMap(), emptyMap()),
    )

    internal val stored: StateFlow<StoredDrafts> = mutableStored.asStateFlow()

    fun place(): DraftStore = DraftStore(this)

    internal fun attach(place: DraftStore) = lock.withLock {
        // 新しい場所は未着手のslotを初期世代で表示するところから始まる。
        mutableStored.value = mutableStored.value.copy(
            shown = mutableStored.value.shown + (place to ShownSlot.INITIAL),
        )
    }

    // 取り外した場所の未着手の下書きと表示中のslotを表から消す。
    internal fun detach(place: DraftStore) = lock.withLock {
        val current = mutableStored.value
        mutableStored.value = current.copy(
            unstarted = current.unstarted - place,
            shown = current.shown - place,
        )
    }

    // 状態遷移の決定はDraftReducerに任せ、ここは結果をカタログの表へ書き戻すだけ。
    internal fun dispatch(place: DraftStore, command: DraftCommand): DraftChange = lock.withLock {
        val stored = mutableStored.value
        // 取り付けられていない場所からの命令は何も変えない。
        val shown = stored.shown[place] ?: return DraftChange(DraftState(), DraftState())
        // The reducer sees the shared slots plus only this place's own unstarted draft, never
        // another place's.
        val before = DraftState(slots = stored.slotsOf(place), shown = shown.slot)
        // 表示中の世代と食い違う世代からの打鍵は捨てる。
        if (command is DraftCommand.FromEditor.TypePrompt && command.generation != shown.generation) {
            // Returning before on both sides reports no change, and nothing is written.
            return DraftChange(before, before)
        }
        // keepShownElsewhere runs after reduction, so a drop command from this place cannot blank
        // a slot that another place is showing.
        val reduced = keepShownElsewhere(place, stored, DraftReducer.reduce(before, command), command)
        val effect = editorEffect(command, before, reduced)
        // Keep changes the slot but not the generation. Reseed advances the generation, so
        // TypePrompt commands still carrying the old generation are dropped above.
        val next = when (effect) {
            EditorEffect.Keep -> shown.copy(slot = reduced.shown)
            EditorEffect.Reseed -> ShownSlot(
                slot = reduced.shown,
                generation = shown.generation.next(),
            )
        }
        // Unstarted never enters the shared table. It is stored under this place's own entry
        // instead.
        mutableStored.value = StoredDrafts(
            slots = reduced.slots - DraftSlot.Unstarted,
            unstarted = stored.unstarted + (place to reduced.of(DraftSlot.Unstarted)),
            shown = stored.shown + (place to next),
        )
        return DraftChange(before, reduced)
    }

    // 全消しの命令でも、他の場所が表示している空でないslotの中身は残す。
    private fun keepShownElsewhere(
        place: DraftStore,
        stored: StoredDrafts,
        after: DraftState,
        command: DraftCommand,
    ): DraftState = when (command) {
        is DraftCommand.FromBinding.DropClosed,
        is DraftCommand.FromBinding.DropAll,
        -> {
            // This uses the content from before the command. If another place shows slot X with
            // non-empty text, X is put back with that text. Unstarted and empty slots are skipped.
            val kept = stored.shown
                .filterKeys { it != place }
                .values.map { it.slot }
                .filter { it != DraftSlot.Unstarted }
                .associateWith { stored.slots[it] ?: SlotContent.EMPTY }
                .filterValues { it != SlotContent.EMPTY }
            after.copy(slots = after.slots + kept)
        }
        else -> after
    }
}
