/*
 * A closed set of tool output forms (text, a diff of one file, or an image), so a `when` over it
 * needs no else branch.
 */
package com.welterex.neo.plugin.engine.api.model

sealed interface ToolContent {
    data class Text(val text: String) : ToolContent
    data class Diff(val path: String, val oldText: String?, val newText: String) : ToolContent
    data class Image(val source: ImageSource) : ToolContent
}
