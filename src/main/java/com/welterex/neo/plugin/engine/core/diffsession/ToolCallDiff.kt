/*
 * Latest diffs of a pending tool call, with its sequence offset.
 */
package com.welterex.neo.plugin.engine.core.diffsession

data class ToolCallDiff(val sequenceOffset: Long, val diffs: List<ReportedDiff>)
