/*
 * Computes the next DraftState from a DraftCommand without side effects. Editor and send commands
 * act on the shown slot, and message-edit commands act on the slot they name. Binding commands
 * move the shown pointer, promote the unstarted draft or prune slots. Each branch returns the
 * input state unchanged when nothing applies.
 */
package com.welterex.neo.frontend.chat.presentation.draft.reducer

import com.welterex.neo.frontend.chat.presentation.draft.DraftCommand
import com.welterex.neo.frontend.chat.presentation.draft.DraftSlot
import com.welterex.neo.frontend.chat.presentation.draft.state.DraftState
import com.welterex.neo.frontend.chat.presentation.draft.state.SlotContent
import com.welterex.neo.plugin.engine.core.ChatId

// DraftCommand 를 갈래별 전담 함수로 나눠 다음 DraftState 를 만드는 순수 함수.
internal object DraftReducer {
    /**
     * The when has no else branch, so a new DraftCommand family fails to compile until it is
     * routed here.
     */
    fun reduce(
        state: DraftState,
        command: DraftCommand,
    ): DraftState =
        when (command) {
            is DraftCommand.FromEditor -> reduceEditor(state, command)
            is DraftCommand.FromSend -> reduceSend(state, command)
            is DraftCommand.FromBinding -> reduceBinding(state, command)
            is DraftCommand.FromMessageEdit -> reduceMessageEdit(state, command)
        }

    // shown 슬롯의 prompt 만 바꾼다.
    private fun reduceEditor(
        state: DraftState,
        command: DraftCommand.FromEditor,
    ): DraftState =
        when (command) {
            is DraftCommand.FromEditor.TypePrompt ->
                state.update(slot = state.shown) { it.copy(prompt = command.prompt) }
        }

    /**
     * Clears only the shown slot, so drafts held in other slots survive a send.
     */
    private fun reduceSend(
        state: DraftState,
        command: DraftCommand.FromSend,
    ): DraftState =
        when (command) {
            // 타이핑만 비우고 MessageEdit Submitting 같은 다른 필드는 보존.
            DraftCommand.FromSend.ClearAfterSend ->
                state.update(slot = state.shown) { it.copy(prompt = null) }
        }

    // command 가 가리킨 slot 의 내용에 MessageEdit 전이를 적용한다.
    private fun reduceMessageEdit(
        state: DraftState,
        command: DraftCommand.FromMessageEdit,
    ): DraftState =
        state.update(slot = command.slot) { content ->
            when (command) {
                is DraftCommand.FromMessageEdit.BeginEdit ->
                    content.beginEdit(command.key, command.prompt)
                is DraftCommand.FromMessageEdit.SubmitEdit ->
                    content.submitEdit(command.prompt)
                is DraftCommand.FromMessageEdit.WithdrawEdit ->
                    content.withdrawEdit(command.submission)
                is DraftCommand.FromMessageEdit.AcceptEdit ->
                    content.acceptEdit(command.submission)
                is DraftCommand.FromMessageEdit.CancelEdit ->
                    content.cancelEdit()
                is DraftCommand.FromMessageEdit.RejectEdit ->
                    content.rejectEdit(command.submission)
            }
        }

    /**
     * Show only moves the shown pointer and neither adds nor removes slot content.
     */
    private fun reduceBinding(
        state: DraftState,
        command: DraftCommand.FromBinding,
    ): DraftState =
        when (command) {
            is DraftCommand.FromBinding.Show ->
                state.copy(shown = command.slot)
            is DraftCommand.FromBinding.Promote ->
                promote(state, command.chatId)
            // 닫힌 대화의 draft 를 걷어낸다. shown 슬롯과 Unstarted 는 남기고,
            // Replay 는 항상 닫힌 것으로 본다.
            is DraftCommand.FromBinding.DropClosed -> {
                // Example: shown is Started(1), the slots are Started(1), Started(2), Replay and
                // Unstarted, and no chats are open; Started(2) and Replay are removed, while
                // Started(1) stays because it is shown.
                val toRemove =
                    state.slots
                        .filterKeys { slot -> slot != state.shown && slot.isClosed(command.openChats) }
                        .keys
                state.copy(slots = state.slots - toRemove)
            }
            // 모든 slot 을 버리고 초기 상태로 돌아간다.
            is DraftCommand.FromBinding.DropAll ->
                DraftState()
        }

    // shown 이 Unstarted 일 때만 그 내용을 chatId 의 Started slot 으로 옮기고,
    // Unstarted 는 비운 뒤 Started 를 shown 으로 삼는다.
    private fun promote(
        state: DraftState,
        chatId: ChatId,
    ): DraftState {
        // Any other shown slot makes Promote a no-op, so repeating Promote after the first one
        // cannot move content again.
        if (state.shown != DraftSlot.Unstarted) return state
        val started = DraftSlot.Started(chatId = chatId)
        // Example: Unstarted holds hi and Promote names chat 7; Started(7) gets hi, Unstarted
        // becomes empty and Started(7) is shown. The content is read before Unstarted is cleared,
        // which is why the two puts come in this order.
        return state
            .put(started, state.of(DraftSlot.Unstarted))
            .put(DraftSlot.Unstarted, SlotContent.EMPTY)
            .copy(shown = started)
    }

    // DropClosed 에서 버릴 slot 인지 판정한다.
    private fun DraftSlot.isClosed(openChats: Set<ChatId>): Boolean =
        when (this) {
            is DraftSlot.Unstarted -> false
            is DraftSlot.Started -> chatId !in openChats
            is DraftSlot.Replay -> true
        }
}
