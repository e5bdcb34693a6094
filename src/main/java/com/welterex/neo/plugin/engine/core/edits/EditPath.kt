package com.welterex.neo.plugin.engine.core.edits

/**
 * One file an edit touched: its [path], and whether the file may be absent afterwards.
 *
 * A diff whose kind is `ToolKind.DELETE`, or whose new text is empty, marks the path as
 * possibly absent.
 */
data class EditPath(val path: String, val mayBeAbsent: Boolean)
