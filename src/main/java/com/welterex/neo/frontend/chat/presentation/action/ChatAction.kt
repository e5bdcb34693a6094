/*
 * Defines every chat action the UI can send as one sealed hierarchy. Each subtype passes a fixed
 * control string and an occurrence kind to the base constructor, and data classes add the payload
 * the handler needs. Because the hierarchy is sealed, a `when` over ChatAction can cover every
 * subtype without an else branch, so adding a subtype shows up at each exhaustive match. Only a
 * few subtypes override the null defaults of chatOpening and mentionKinds. All subtypes are
 * immutable and keep no shared state.
 */
package com.welterex.neo.frontend.chat.presentation.action

import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.domain.model.diffsession.FileComparison
import com.welterex.neo.frontend.chat.presentation.state.PromptPhase
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.plugin.engine.api.model.WorkflowRunKey
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.queue.QueuedMessageId
import com.welterex.neo.telemetry.OccurrenceKind
import java.nio.file.Path

/**
 * State-changing inputs the UI forwards to the presentation layer — the single, typed menu of what
 * the interface can ask chat state to do.
 */
sealed class ChatAction(
    /** The wire string of the UI control this action represents. */
    val control: String,
    /** What kind of occurrence performing this action mints. [AcceptAllChanges] and
     *  [RevertAllChanges] use [OccurrenceKind.GENERATED_CONTENT_DECISION]; the rest use
     *  [OccurrenceKind.USER_ACTION]. */
    val kind: OccurrenceKind,
) {
    /** The chat this action opens or focuses, if any. */
    open val chatOpening: ChatId? get() = null

    /** The kinds of mention this action attaches or completes, if any. */
    open val mentionKinds: Set<MentionKind>? get() = null

    data object NewChat : ChatAction("newChat", OccurrenceKind.USER_ACTION)
    /**
     * The constructor always passes SEND as control, so a Send instance reads "send" even when the
     * prompt is busy; the phase-dependent string comes only from readingUnder. Mentions default to
     * an empty list, so a plain text send needs no mentions.
     */
    data class Send(
        val text: String,
        val mentions: List<MessageMention> = emptyList(),
    ) : ChatAction(SEND, OccurrenceKind.USER_ACTION) {
        companion object {
            /**
             * The control string of the send button under the given [PromptPhase]: queued while
             * busy, sent otherwise.
             */
            fun readingUnder(phase: PromptPhase): String =
                when (phase) {
                    // For example, readingUnder(PromptPhase.Busy) returns "addToQueue". This is a
                    // `when` expression with no else branch, so a new PromptPhase value must be
                    // given a string here before the code compiles.
                    PromptPhase.Busy -> ADD_TO_QUEUE
                    // Held is handled like Idle.
                    PromptPhase.Idle, PromptPhase.Held -> SEND
                }

            /**
             * These are constants in the companion so callers can compare control strings without
             * an instance. SEND feeds both the constructor and readingUnder, which keeps the two
             * values equal.
             */
            const val SEND = "send"
            const val ADD_TO_QUEUE = "addToQueue"
        }
    }
    data object Cancel : ChatAction("cancel", OccurrenceKind.USER_ACTION)
    data object ClearQueue : ChatAction("clearQueue", OccurrenceKind.USER_ACTION)
    /**
     * Like Send, this exposes its control string as a companion constant instead of an inline
     * literal.
     */
    data class RemoveQueuedMessage(val id: QueuedMessageId) : ChatAction(REMOVE_QUEUED_MESSAGE, OccurrenceKind.USER_ACTION) {
        companion object {
            const val REMOVE_QUEUED_MESSAGE = "removeQueuedMessage"
        }
    }
    data object ContinueQueue : ChatAction("continueQueue", OccurrenceKind.USER_ACTION)
    data object RetryNow : ChatAction("retryNow", OccurrenceKind.USER_ACTION)
    data object StopAutoretry : ChatAction("stopAutoretry", OccurrenceKind.USER_ACTION)
    // === Attachments ===
    data object AddFile : ChatAction("addFile", OccurrenceKind.USER_ACTION)
    data object AddContext : ChatAction("addContext", OccurrenceKind.USER_ACTION)
    /**
     * The control string is "attachEditorSelection", not the class name. mentionKinds is always
     * RANGE, whatever range the mention holds.
     */
    data class AttachRange(val mention: MessageMention.Range) : ChatAction("attachEditorSelection", OccurrenceKind.USER_ACTION) {
        override val mentionKinds: Set<MentionKind> get() = setOf(MentionKind.RANGE)
    }
    /**
     * Drop and paste take mentionKinds as a constructor property that overrides the base getter,
     * so the kinds take part in equals, hashCode and copy. The set is non-null but may be empty.
     */
    data class DropAttachment(override val mentionKinds: Set<MentionKind>) : ChatAction("dropAttachment", OccurrenceKind.USER_ACTION)
    data class PasteAttachment(override val mentionKinds: Set<MentionKind>) : ChatAction("pasteAttachment", OccurrenceKind.USER_ACTION)
    data object CompleteCommand : ChatAction("completeCommand", OccurrenceKind.USER_ACTION)
    /**
     * The getter builds a new one-element set on every read, and its contents always equal
     * mentionKind.
     */
    data class CompleteMention(val mentionKind: MentionKind) : ChatAction("completeMention", OccurrenceKind.USER_ACTION) {
        override val mentionKinds: Set<MentionKind> get() = setOf(mentionKind)
    }
    data object CancelEditMessage : ChatAction("cancelEditMessage", OccurrenceKind.USER_ACTION)

    /**
     * This is the only subtype that overrides chatOpening; NewChat and every other action leave it
     * null.
     */
    data class FocusChat(val chatId: ChatId) : ChatAction("focusChat", OccurrenceKind.USER_ACTION) {
        override val chatOpening: ChatId get() = chatId
    }

    // === Navigation / file actions ===
    data object OpenSettings : ChatAction("openSettings", OccurrenceKind.USER_ACTION)
    data object OpenAgents : ChatAction("openAgents", OccurrenceKind.USER_ACTION)

    // === Selectors with payloads ===
    data class SelectModel(val modelId: ModelId) : ChatAction("selectModel", OccurrenceKind.USER_ACTION)
    /**
     * Each selector carries only the chosen id; this type does not check that the id exists.
     */
    data class SelectThinkingLevel(val levelId: ThinkingLevelId) : ChatAction("selectThinkingLevel", OccurrenceKind.USER_ACTION)
    data class SelectMode(val modeId: AgentModeId) : ChatAction("selectMode", OccurrenceKind.USER_ACTION)
    data object PromptAddMenu : ChatAction("promptAddMenu", OccurrenceKind.USER_ACTION)
    /**
     * The control is the wire string and is not taken from the class name. Renaming the class
     * leaves it unchanged, while editing the literal changes the wire value; here it is
     * "permissionMode", not "selectPermissionMode".
     */
    data class SelectPermissionMode(val mode: PermissionMode) : ChatAction("permissionMode", OccurrenceKind.USER_ACTION)
    /**
     * position is a plain Int with no range check at this level, so zero, negative or out-of-range
     * pages reach the handler as given.
     */
    data class MoveQuestionPage(val position: Int) : ChatAction("questionPage", OccurrenceKind.USER_ACTION)
    data object StartQuestionText : ChatAction("questionTextStart", OccurrenceKind.USER_ACTION)
    data object SubmitQuestionText : ChatAction("questionTextSubmit", OccurrenceKind.USER_ACTION)
    data object SkipQuestions : ChatAction("skipQuestions", OccurrenceKind.USER_ACTION)
    data object SubmitQuestions : ChatAction("submitQuestions", OccurrenceKind.USER_ACTION)
    /**
     * The option is identified by its string value, not by an index.
     */
    data class SelectQuestionOption(val optionValue: String) : ChatAction("questionOption", OccurrenceKind.USER_ACTION)

    data object AddModel : ChatAction("addModel", OccurrenceKind.USER_ACTION)
    data object SetUpBackend : ChatAction("setUpBackend", OccurrenceKind.USER_ACTION)
    data object RefreshBackends : ChatAction("refreshBackends", OccurrenceKind.USER_ACTION)
    data object AddBackend : ChatAction("addBackend", OccurrenceKind.USER_ACTION)
    data object AddProvider : ChatAction("addProvider", OccurrenceKind.USER_ACTION)
    /**
     * The backend is named by a raw String id, unlike the typed ids used by the model, level and
     * mode selectors.
     */
    data class SelectBackend(val id: String) : ChatAction("selectBackend", OccurrenceKind.USER_ACTION)

    /**
     * Both ids are plain strings and are not validated here. toolCallId ties the answer to a
     * pending tool call, and optionId names the chosen option.
     */
    data class AnswerPermission(
        val toolCallId: String,
        val optionId: String,
    ) : ChatAction("permissionAnswer", OccurrenceKind.USER_ACTION)
    /**
     * picks is keyed by string, so a duplicate key cannot occur. The type allows an empty map.
     */
    data class AnswerElicitation(
        val requestId: String,
        val picks: Map<String, ElicitationPick>,
    ) : ChatAction("elicitationAnswer", OccurrenceKind.USER_ACTION)
    data class AskAboutSelection(val text: String) : ChatAction("askAboutSelection", OccurrenceKind.USER_ACTION)
    data object AcceptAllChanges : ChatAction("acceptAllChanges", OccurrenceKind.GENERATED_CONTENT_DECISION)
    data object RevertAllChanges : ChatAction("revertAllChanges", OccurrenceKind.GENERATED_CONTENT_DECISION)
    /**
     * The message is named by a String key rather than a typed id.
     */
    data class EditMessage(val messageKey: String) : ChatAction("editMessage", OccurrenceKind.USER_ACTION)
    /** The turn's copyable text. */
    data class CopyTurn(val text: String) : ChatAction("copyTurn", OccurrenceKind.USER_ACTION)
    data class OpenMention(val mention: MessageMention) : ChatAction("openMention", OccurrenceKind.USER_ACTION)
    data class OpenImage(val source: ImageSource) : ChatAction("openImage", OccurrenceKind.USER_ACTION)
    data class CopyImage(val source: ImageSource) : ChatAction("copyImage", OccurrenceKind.USER_ACTION)
    data class SaveImage(val source: ImageSource) : ChatAction("saveImage", OccurrenceKind.USER_ACTION)
    data class CopyCode(val code: String) : ChatAction("copyCode", OccurrenceKind.USER_ACTION)
    data class CopyMessage(val text: String) : ChatAction("copyMessage", OccurrenceKind.USER_ACTION)
    data class OpenLink(val url: String) : ChatAction("openLink", OccurrenceKind.USER_ACTION)
    data class CopyLink(val url: String) : ChatAction("copyLink", OccurrenceKind.USER_ACTION)
    /**
     * The target is a PathTarget, while the changed-file actions below use a Path or a String.
     */
    data class OpenToolPath(val target: PathTarget) : ChatAction("openToolPath", OccurrenceKind.USER_ACTION)

    /**
     * ShowChangedFileDiff takes a java.nio Path, but OpenChangedFile takes a String path, so
     * callers holding one form must convert to the other.
     */
    data class ShowChangedFileDiff(val path: Path) : ChatAction("showChangedFileDiff", OccurrenceKind.USER_ACTION)
    /**
     * One action can carry several file comparisons; the list may be empty.
     */
    data class ShowToolDiff(val comparisons: List<FileComparison>) : ChatAction("showToolDiff", OccurrenceKind.USER_ACTION)
    data class OpenChangedFile(val path: String) : ChatAction("openChangedFile", OccurrenceKind.USER_ACTION)
    data object ExportDebugInfo : ChatAction("exportDebugInfo", OccurrenceKind.USER_ACTION)
    /**
     * Workflows are stopped by a typed WorkflowRunKey, but subagents and async tasks are addressed
     * by raw String ids.
     */
    data class StopWorkflow(val runKey: WorkflowRunKey) : ChatAction("stopWorkflow", OccurrenceKind.USER_ACTION)
    data class CancelSubagent(val runId: String) : ChatAction("cancelSubagent", OccurrenceKind.USER_ACTION)
    data class StopAsyncTask(val taskId: String) : ChatAction("stopAsyncTask", OccurrenceKind.USER_ACTION)
    /**
     * The whole edit travels as a single ConfigChange value.
     */
    data class EditModels(val change: ConfigChange) : ChatAction("editModels", OccurrenceKind.USER_ACTION)
    /**
     * The dump arrives as already-built text; this action only carries it.
     */
    data class SaveChatDump(val dump: String) : ChatAction("saveChatDump", OccurrenceKind.USER_ACTION)
    /**
     * The control string is "exportChat", shorter than the class name.
     */
    data object ExportActiveChat : ChatAction("exportChat", OccurrenceKind.USER_ACTION)
    data object ReplayJournal : ChatAction("replayJournal", OccurrenceKind.USER_ACTION)
}
