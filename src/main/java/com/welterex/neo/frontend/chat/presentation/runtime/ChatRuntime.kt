/*
 * One active chat as the chat window drives it: the managed session, the projector that turns its
 * events into the view's projection, and the session's permission and question hand-offs. The
 * binding creates it, starts it and releases its UI when another chat becomes active.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.domain.model.ElicitationAnswers
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PendingElicitation
import com.welterex.neo.frontend.chat.domain.model.PendingPermission
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.draft.DraftStore
import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.model.Prompt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class ChatRuntime(
    val managedSession: ManagedChatSession,
    scope: CoroutineScope,
    draftStore: DraftStore,
    preparePrompt: suspend (Prompt) -> Prompt,
    renewDraft: suspend () -> Unit,
    promoteDraft: () -> Unit,
) {
    /** The first engine event promotes the unstarted draft; a finished MCP setup renews it. */
    internal val chat = ChatProjector(
        scope = scope,
        draftStore = draftStore,
        onStarted = promoteDraft,
        onMcpSetupCompleted = renewDraft,
        preparePrompt = preparePrompt,
    )

    val configuration get() = managedSession.configuration
    val chatId get() = managedSession.chatId
    val session get() = managedSession.session

    val permissionMode: StateFlow<PermissionMode?> get() = managedSession.permissions.mode
    val pendingPermissions: StateFlow<Map<String, PendingPermission>> get() = managedSession.permissions.pending
    val pendingElicitations: StateFlow<Map<String, PendingElicitation>> get() = managedSession.elicitations.pending
    val elicitationAnswers: StateFlow<ElicitationAnswers> get() = managedSession.elicitations.answers

    /** Starts projecting the session. */
    fun start() = chat.bind(managedSession)

    /** Stops projecting; the session itself stays open. */
    fun disposeUi() = chat.reset()

    fun selectPermissionMode(mode: PermissionMode) = managedSession.permissions.selectMode(mode)

    fun answerPermission(toolCallId: String, optionId: String) =
        managedSession.permissions.answer(toolCallId, optionId)

    fun answerElicitation(requestId: String, picks: Map<String, ElicitationPick>) =
        managedSession.elicitations.answer(requestId, picks)

    fun editQuestionText(text: String) = managedSession.elicitations.editText(text)

    /** Routes a question-panel action to the session's question state; other actions are ignored. */
    fun answerQuestions(action: ChatAction) {
        val questions = managedSession.elicitations
        when (action) {
            is ChatAction.SelectQuestionOption -> questions.selectOption(action.optionValue)
            ChatAction.StartQuestionText -> questions.startText()
            ChatAction.SubmitQuestionText -> questions.submitText()
            is ChatAction.MoveQuestionPage -> questions.moveTo(action.position)
            ChatAction.SubmitQuestions -> questions.submit()
            ChatAction.SkipQuestions -> questions.skip()
            else -> Unit
        }
    }

    fun cancelBackgroundWork(key: BackgroundWorkKey) = chat.cancelBackgroundWork(key)
}
