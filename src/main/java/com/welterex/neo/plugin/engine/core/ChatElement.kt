/*
 * Models each entry of a chat transcript as one case of a sealed hierarchy, so callers can match
 * exhaustively on user and assistant messages, thinking blocks, tool calls, subagent runs,
 * workflow runs and background tasks. Every element exposes an id, the range of sequence numbers
 * it covers and a timestamp. Each subclass derives its id once, at construction, from its key
 * fields. Subagent runs hold child elements in a persistent list, so a transcript can form a tree.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.AssistantSegment
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolCallLocation
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.plugin.engine.api.model.WorkflowRunSnapshot
import com.welterex.neo.plugin.engine.api.model.WorkflowStage

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

public sealed class ChatElement {
  public abstract val id: String
  /**
   * The first value of this range seeds the id of user messages, thinking blocks and assistant
   * messages that lack a messageId.
   */
  public abstract val sequenceRange: LongRange
  public abstract val timestampMillis: Long

  public sealed class Message : ChatElement() {
    public abstract val text: String
  }

  public data class UserMessage(
    val segments: List<PromptSegment>,
    override val sequenceRange: LongRange,
    override val timestampMillis: Long,
  ) : Message() {
    /**
     * The id is declared in the body, so data-class equality and copy ignore it, but copy
     * recomputes it from the new range; for example, 5..7 gives "user-5".
     */
    override val id: String = "user-${sequenceRange.first}"
    /**
     * Joins every segment's text with no separator and recomputes it on each read, so mention
     * segments contribute their text too.
     */
    override val text: String
      get() = segments.joinToString(separator = "") { segment -> segment.text }
    val mentions: List<MessageMention>
      get() = segments.filterIsInstance<PromptSegment.Mention>().map { it.mention }
  }

  public data class AssistantMessage(
    val messageId: String?,
    val segments: List<AssistantSegment>,
    override val sequenceRange: LongRange,
    override val timestampMillis: Long,
  ) : Message() {
    /**
     * Prefers messageId and falls back to the range start only when it is null; for example, null
     * with 12..14 gives "assistant-12".
     */
    override val id: String = "assistant-${messageId ?: sequenceRange.first}"
    /**
     * Non-text segments are skipped, so the text can be shorter than the full segment list.
     */
    override val text: String
      get() = segments
        .filterIsInstance<AssistantSegment.Text>()
        .joinToString(separator = "") { segment -> segment.text }

    public companion object {
      public fun ofText(
        messageId: String?,
        text: String,
        sequenceRange: LongRange,
        timestampMillis: Long,
      ): AssistantMessage = AssistantMessage(
        messageId = messageId,
        segments = listOf(AssistantSegment.Text(text)),
        sequenceRange = sequenceRange,
        timestampMillis = timestampMillis,
      )
    }
  }

  public data class Thinking(
    val messageId: String?,
    val text: String,
    override val sequenceRange: LongRange,
    override val timestampMillis: Long,
    val closed: Boolean,
  ) : ChatElement() {
    override val id: String = "thinking-${sequenceRange.first}"
  }

  public data class ToolCall(
    val toolCallId: String,
    val title: String,
    val kind: ToolKind,
    val status: ToolCallStatus,
    val content: List<ToolContent>,
    val rawInput: String?,
    override val sequenceRange: LongRange,
    override val timestampMillis: Long,
    val locations: List<ToolCallLocation> = emptyList(),
  ) : ChatElement() {
    /**
     * Unlike messages, this id carries no prefix and is the raw tool call id.
     */
    override val id: String = toolCallId
  }

  /**
   * The nested field holds child elements produced inside this run; a persistent list lets updates
   * share structure with earlier snapshots.
   */
  public data class SubagentRun(
    val key: SubagentRunKey,
    val title: String,
    val status: SubagentRunState?,
    val content: List<ToolContent>,
    override val sequenceRange: LongRange,
    override val timestampMillis: Long,
    val startedAtMillis: Long?,
    val runsInBackground: Boolean = false,
    val agentId: String? = null,
    val prompt: String = "",
    val nested: PersistentList<ChatElement> = persistentListOf(),
    val canCancel: Boolean = false,
    val workflowStage: WorkflowStage? = null,
  ) : ChatElement() {
    override val id: String = key.value
  }

  public data class WorkflowRun(
    val snapshot: WorkflowRunSnapshot,
    val startedAtMillis: Long?,
    override val sequenceRange: LongRange,
    override val timestampMillis: Long,
  ) : ChatElement() {
    /**
     * The "workflow:" prefix is added to the key value; for example, key "abc" gives
     * "workflow:abc".
     */
    override val id: String = "workflow:${snapshot.key.value}"
  }

  public data class AsyncTask(
    val taskId: String,
    val toolCallId: String?,
    val title: String,
    val taskType: String,
    val status: SubagentRunState?,
    val content: List<ToolContent>,
    val outputFilePath: String?,
    val kind: ToolKind? = null,
    val canStop: Boolean = false,
    val showInTranscript: Boolean,
    val description: String,
    val startedAtMillis: Long?,
    override val sequenceRange: LongRange,
    override val timestampMillis: Long,
    val progress: PersistentList<String> = persistentListOf(),
    val finalSummary: String? = null,
  ) : ChatElement() {
    /**
     * The raw taskId serves as the id, while toolCallId may link the task to the call that started
     * it.
     */
    override val id: String = taskId
  }
}

/** The elements that began before [sequence]: what stays when history from [sequence] on is dropped. */
fun List<ChatElement>.truncatedFrom(sequence: Long): List<ChatElement> =
  filter { it.sequenceRange.first < sequence }
