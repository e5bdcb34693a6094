/*
 * Turns the explyt namespace of a tool call's metadata map into workflow contract models. snapshot
 * builds a full card state from the workflowRun block, and stage reads the workflow block. Both go
 * through explyt and the map helpers, and return null instead of throwing when a required field is
 * missing, empty or of the wrong type. Nested values such as phases, counters and results are
 * decoded leniently, with defaults.
 */
package com.welterex.neo.plugin.backend.facade.subagent.workflow.explyt

import com.welterex.neo.plugin.backend.facade.subagent.util.string
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.WorkflowPhase
import com.welterex.neo.plugin.engine.api.model.WorkflowResultFormat
import com.welterex.neo.plugin.engine.api.model.WorkflowRunCounters
import com.welterex.neo.plugin.engine.api.model.WorkflowRunKey
import com.welterex.neo.plugin.engine.api.model.WorkflowRunOutcome
import com.welterex.neo.plugin.engine.api.model.WorkflowRunSnapshot
import com.welterex.neo.plugin.engine.api.model.WorkflowRunSource
import com.welterex.neo.plugin.engine.api.model.WorkflowStage
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Decodes the `_meta.explyt` extension into contract models.
 *
 * Wire extension:
 *  - `workflowRun`: runKey, runId, name, state (`running`|`done`|`failed`|`stopped`),
 *    source (`model` or anything else), args, phases[{name,done,total}],
 *    agents/failed/cancelled/replayed, result (when done — text or a structured
 *    value), reason (when failed/stopped), runFile, truncated.
 *  - `workflow`: runId, name, phase, stage.
 */
object WorkflowMetaMapper {

    /** The only `_meta` namespace recognized by this mapper. */
    private const val EXPLYT = "explyt"

    /** Extension field for workflow card state. */
    private const val WORKFLOW_RUN = "workflowRun"

    /** Extension field for the workflow stage block. */
    private const val WORKFLOW = "workflow"

    /** Wire value for an agent-initiated run. */
    private const val SOURCE_MODEL = "model"

    /** Tool-call id prefix of workflow runs. */
    private const val CARD_ID_PREFIX = "workflow:"

    /** Pretty-prints structured results. */
    private val resultJson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    /** Returns a live workflow-run snapshot from a `workflow:` tool-call `_meta`. */
    fun snapshot(toolCallId: String, meta: Map<String, Any?>?): WorkflowRunSnapshot? {
        // Only tool calls whose id starts with the workflow prefix are considered, so metadata on
        // any other tool call is ignored even if it carries workflowRun.
        if (!toolCallId.startsWith(CARD_ID_PREFIX)) return null
        val run = explyt(meta)?.get(WORKFLOW_RUN) as? Map<*, *> ?: return null
        val rawKey = run.string("runKey") ?: return null
        val runId = run.string("runId") ?: return null
        val name = run.string("name") ?: return null
        // An unrecognized state drops the whole snapshot, not just the state.
        val state = runState(run.string("state")) ?: return null

        return WorkflowRunSnapshot(
            key = WorkflowRunKey(rawKey),
            runId = runId,
            name = name,
            state = state,
            source = when {
                // Any source other than the exact model value, including an absent one, is treated
                // as a slash command.
                run.string("source") == SOURCE_MODEL -> WorkflowRunSource.MODEL
                else -> WorkflowRunSource.SLASH_COMMAND
            },
            args = run.string("args").orEmpty(),
            phases = (run["phases"] as? List<*> ?: emptyList<Any>())
                .mapNotNull { it as? Map<*, *> }
                .mapNotNull { phase(it) },
            counters = WorkflowRunCounters(
                agents = run.count("agents"),
                failed = run.count("failed"),
                cancelled = run.count("cancelled"),
                replayed = run.count("replayed"),
            ),
            outcome = when {
                // Only a completed run gets a Result; an absent result still produces one, with
                // empty text.
                state == SubagentRunState.COMPLETED -> {
                    val structured = run["result"]
                    // `runFile` is exposed only when `truncated` is set.
                    val truncatedToFile = run.string("runFile").takeIf { run["truncated"] == true }
                    result(structured, truncatedToFile)
                }
                // Reached only for states other than completed; when isTerminal holds, the outcome
                // is the reason text, or null if the reason is missing or empty.
                state.isTerminal -> run.string("reason")?.let { WorkflowRunOutcome.Reason(it) }
                else -> null
            },
            canStop = true,
        )
    }

    /** Reads the `workflow` stage block from `_meta.explyt`. */
    fun stage(meta: Map<String, Any?>?): WorkflowStage? {
        // stage and snapshot read separate blocks, so either one may be present without the other.
        val scope = explyt(meta)?.get(WORKFLOW) as? Map<*, *> ?: return null
        // A return null inside the constructor arguments aborts the whole call, so a missing
        // runId, name or stage yields no stage, while phase may stay null.
        return WorkflowStage(
            runId = scope.string("runId") ?: return null,
            workflowName = scope.string("name") ?: return null,
            phase = scope.string("phase"),
            stage = scope.string("stage") ?: return null,
        )
    }

    /** Casts `_meta["explyt"]` to a map, or null. */
    private fun explyt(meta: Map<String, Any?>?): Map<*, *>? = meta?.get(EXPLYT) as? Map<*, *>

    /** Decodes a phase descriptor; null when the name is missing. */
    private fun phase(fields: Map<*, *>): WorkflowPhase? =
        WorkflowPhase(
            name = fields.string("name") ?: return null,
            done = fields.count("done"),
            total = fields.count("total"),
        )

    /**
     * Terminal result.
     *
     *  - absent: empty text.
     *  - string: the text as-is.
     *  - anything else: pretty-printed JSON.
     */
    private fun result(value: Any?, truncatedToFile: String?): WorkflowRunOutcome.Result = when (value) {
        // A map or list result becomes pretty-printed JSON marked with the JSON format; the empty
        // and string paths keep the Result's default format.
        null -> WorkflowRunOutcome.Result(text = "", truncatedToFile = truncatedToFile)
        is String -> WorkflowRunOutcome.Result(text = value, truncatedToFile = truncatedToFile)
        else -> WorkflowRunOutcome.Result(
            text = resultJson.toJson(value),
            format = WorkflowResultFormat.JSON,
            truncatedToFile = truncatedToFile,
        )
    }

    /** Maps the wire state; unknown states yield null. */
    private fun runState(wire: String?): SubagentRunState? = when (wire) {
        "running" -> SubagentRunState.RUNNING
        "failed" -> SubagentRunState.FAILED
        "done" -> SubagentRunState.COMPLETED
        "stopped" -> SubagentRunState.CANCELLED
        else -> null
    }

    /** Any number, truncated to Int; 0 when absent or not a number. */
    private fun Map<*, *>.count(key: String): Int = (this[key] as? Number)?.toInt() ?: 0
}
