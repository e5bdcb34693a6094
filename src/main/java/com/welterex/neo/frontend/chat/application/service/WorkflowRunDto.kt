/*
 * Chat element describing one workflow run, identified by runKey, with its arguments kept as one
 * string.
 */
package com.welterex.neo.frontend.chat.application.service

/**
 * 一次 workflow 运行的呈现.
 *
 * @param outcome 运行结果文本, 可为 null.
 */
data class WorkflowRunDto(
    val runKey: String,
    val name: String,
    val status: String,
    val args: String,
    val outcome: String?,
) : ElementDto {
    /**
     * Fixed in the body, so two runs with equal fields compare equal regardless of this tag.
     */
    override val type: String = "workflowRun"
}
