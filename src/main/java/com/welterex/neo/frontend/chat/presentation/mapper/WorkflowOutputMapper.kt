/*
 * Turns the results of workflow runs, lightweight task runs and report_result calls into the
 * Markdown, failure or pending block shown in a tool window. Results that must keep their raw form
 * go through codeFence, which sizes its fence to the text so embedded backticks cannot end the
 * block early. A blank failure reason or summary becomes a null reason rather than empty text.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.ExchangeOutputUiState
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.WorkflowResultFormat
import com.welterex.neo.plugin.engine.api.model.WorkflowRunOutcome
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

internal const val REPORT_RESULT_TOOL = "report_result"

/**
 * A headless run's outcome as the result-block of its tool window: the result as Markdown on a normal
 * return, or the failure reason when the run did not complete. [WorkflowRunOutcome.Result.format]
 * drives the render — a [WorkflowResultFormat.JSON] result renders fenced so its raw JSON survives
 * Markdown, any other result renders as-is.
 */
internal fun workflowOutput(outcome: WorkflowRunOutcome): ExchangeOutputUiState = when (outcome) {
    is WorkflowRunOutcome.Result ->
        ExchangeOutputUiState.Markdown(text = resultMarkdown(outcome), truncatedToFile = outcome.truncatedToFile)
    is WorkflowRunOutcome.Reason -> ExchangeOutputUiState.Failed(reason = outcome.text.takeIf(String::isNotBlank))
}

/**
 * The result body as Markdown. A blank result is empty; an inlined result fences by
 * [WorkflowResultFormat]; a truncated one is always fenced, without a language.
 */
private fun resultMarkdown(result: WorkflowRunOutcome.Result): String {
    val truncatedTo = result.truncatedToFile
    return when {
        // The blank check comes first, so a blank result stays empty even when it was truncated to
        // a file.
        result.text.isBlank() -> ""
        // Truncation takes precedence over format, so a truncated JSON result gets no json tag.
        truncatedTo != null -> codeFence(result.text)
        result.format == WorkflowResultFormat.JSON -> codeFence(result.text, JSON_LANGUAGE)
        else -> result.text
    }
}

/**
 * The lightweight `task` window's result-block: pending while the run is not terminal; for a failed run,
 * the summary (when not blank) as the failure reason; otherwise the summary, or empty text, as Markdown.
 */
internal fun taskSummaryOutput(finalSummary: String?, status: SubagentRunState): ExchangeOutputUiState = when {
    // The non-terminal check comes first, so the summary is ignored while the run is pending.
    !status.isTerminal -> ExchangeOutputUiState.Pending
    status == SubagentRunState.FAILED ->
        ExchangeOutputUiState.Failed(reason = finalSummary?.takeIf(String::isNotBlank))
    else -> ExchangeOutputUiState.Markdown(text = finalSummary.orEmpty())
}

/** The `report_result` tool's submitted payload as a raw-JSON block, or null when the call is not a renderable object. */
internal fun reportedOutput(rawInput: String): ExchangeOutputUiState? {
    val payload = try {
        JsonParser.parseString(rawInput)
    } catch (e: JsonSyntaxException) {
        // Invalid JSON and any non-object value, such as an array or a string, both give null.
        null
    }?.takeIf { it.isJsonObject } ?: return null
    // The payload is re-serialized with pretty printing, so the block shows normalized indentation
    // rather than the caller's own spacing.
    return ExchangeOutputUiState.Markdown(codeFence(PRETTY_GSON.toJson(payload), JSON_LANGUAGE))
}

/**
 * Fences [code] so a backtick run inside it cannot close the fence early: the delimiter is one backtick
 * longer than the longest run [code] already holds, never shorter than Markdown's three-backtick minimum.
 */
internal fun codeFence(code: String, language: String = ""): String {
    // Code containing a four-backtick run gets a five-backtick fence; code without backticks gets
    // the three-backtick minimum.
    val longestRun = BACKTICK_RUN.findAll(code).maxOfOrNull { it.value.length } ?: 0
    val fence = "`".repeat(maxOf(MIN_FENCE_LENGTH, longestRun + 1))
    return "$fence$language\n$code\n$fence"
}

private val PRETTY_GSON = GsonBuilder().setPrettyPrinting().create()

private val BACKTICK_RUN = Regex("`+")

private const val MIN_FENCE_LENGTH = 3

private const val JSON_LANGUAGE = "json"
