/*
 * Moves a slot's content through the message-edit lifecycle: beginEdit opens an edit and
 * submitEdit marks it Submitting. Withdraw, accept and reject then answer that submission, while
 * cancel closes an edit that is still open. Each step checks the current phase first and returns
 * the content unchanged when it does not match, so calls that repeat or arrive out of order change
 * nothing.
 */
@file:JvmName("DraftEditTransitionsKt")

package com.welterex.neo.frontend.chat.presentation.draft.reducer

import com.welterex.neo.frontend.chat.presentation.draft.state.DraftEdit
import com.welterex.neo.frontend.chat.presentation.draft.state.EditKey
import com.welterex.neo.frontend.chat.presentation.draft.state.EditPhase
import com.welterex.neo.frontend.chat.presentation.draft.state.EditSubmission
import com.welterex.neo.frontend.chat.presentation.draft.state.SlotContent
import com.welterex.neo.plugin.engine.api.model.Prompt

// MessageEdit 라이프사이클에 따른 SlotContent 전이.
// 제출 중인 편집이 있으면 새 편집을 시작하지 않는다.
internal fun SlotContent.beginEdit(
    key: EditKey,
    editedPrompt: Prompt?,
): SlotContent {
    if (edit?.submitting == true) return this
    // A second begin keeps the first edit's base: typing hi, starting edit A with x and then edit
    // B with y still restores hi when the edit closes.
    val resetBase = if (edit != null) edit.promptBeforeEdit else prompt
    return copy(prompt = editedPrompt, edit = DraftEdit(key = key, promptBeforeEdit = resetBase))
}

internal fun SlotContent.submitEdit(prompt: Prompt): SlotContent {
    // Only an Open edit can be submitted, so a second submit while one is Submitting is ignored.
    val open = openEdit() ?: return this
    return copy(edit = open.copy(phase = EditPhase.Submitting(prompt)))
}

// 편집 텍스트를 그대로 두고 Submitting → Open 복구.
internal fun SlotContent.withdrawEdit(submission: EditSubmission): SlotContent {
    val submitted = submittedAs(submission) ?: return this
    return copy(edit = submitted.copy(phase = EditPhase.Open))
}

// 편집을 닫고 편집 전 prompt 를 복원.
internal fun SlotContent.acceptEdit(submission: EditSubmission): SlotContent {
    val submitted = submittedAs(submission) ?: return this
    return SlotContent(prompt = submitted.promptBeforeEdit)
}

// Open 상태에서 닫고 편집 전 prompt 를 복원.
internal fun SlotContent.cancelEdit(): SlotContent {
    val open = openEdit() ?: return this
    return SlotContent(prompt = open.promptBeforeEdit)
}

// 제출했던 prompt 를 입력으로 되돌리고 Submitting → Open 복구.
internal fun SlotContent.rejectEdit(submission: EditSubmission): SlotContent {
    val submitted = submittedAs(submission) ?: return this
    // Unlike withdraw, the input shows the submitted prompt rather than whatever text the slot
    // held.
    return SlotContent(prompt = submission.prompt, edit = submitted.copy(phase = EditPhase.Open))
}

// stale submission(다른 key 또는 prompt 가 현재 Submitting 과 어긋남)은 거부.
private fun SlotContent.submittedAs(submission: EditSubmission): DraftEdit? {
    val current = edit ?: return null
    // Both the key and the exact submitted prompt must match, so an answer to an earlier
    // submission cannot settle a newer one.
    if (current.key != submission.key || current.phase != EditPhase.Submitting(submission.prompt)) return null
    return current
}

private fun SlotContent.openEdit(): DraftEdit? {
    val current = edit ?: return null
    return if (current.phase == EditPhase.Open) current else null
}
