/*
 * Reads the YAML frontmatter at the top of a Markdown text and returns single fields from it by
 * key. `block` cuts out the lines between a first-line `---` and the next `---`, `fields` parses
 * that block with SnakeYAML's `SafeConstructor` into a map, and `strings`/`string` read one key
 * from the map. Each call reparses the whole text, and no state is kept between calls.
 */
package com.welterex.neo.plugin.backend.facade.markdown

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

/**
 * Typed access to a Markdown file's YAML frontmatter.
 *
 * The block is parsed as YAML into a map, so each field is retrieved by key and multi-line values
 * are understood rather than broken. Two shapes of access are exposed: [strings] for a string or
 * YAML list, [string] for a single scalar.
 */
internal object Frontmatter {

    /**
     * Lines are trimmed before comparison, so a line of "  ---  " also counts as a delimiter.
     */
    private const val DELIMITER = "---"

    /**
     * The values of the string field [key]. A YAML list yields its string items; a comma-separated
     * string is split; any other shape yields an empty list.
     */
    fun strings(text: String, key: String): List<String> =
        when (val value = fields(text)[key]) {
            is String -> value.split(",").map(String::trim).filter(String::isNotEmpty)
            is List<*> -> value.filterIsInstance<String>().map(String::trim).filter(String::isNotEmpty)
            else -> emptyList()
        }

    /** The trimmed value of the string field [key], or null when absent or blank. */
    fun string(text: String, key: String): String? =
        (fields(text)[key] as? String)?.trim()?.takeIf(String::isNotEmpty)

    /** The field map parsed from [text]'s frontmatter, or empty when there is none or it isn't valid YAML. */
    private fun fields(text: String): Map<*, *> {
        val block = block(text) ?: return emptyMap<String, Any?>()
        return try {
            (Yaml(SafeConstructor(LoaderOptions())).load<Any?>(block) as? Map<*, *>).orEmpty()
        } catch (e: YAMLException) {
            // Malformed YAML gives an empty map, so callers see every field as absent instead of
            // getting an exception.
            emptyMap<String, Any?>()
        }
    }

    /** The YAML block between the opening and closing `---` delimiters, or null when there is none. */
    private fun block(text: String): String? {
        val lines = text.lines()
        // The delimiter must be the very first line; a text that starts with a blank line has no
        // frontmatter.
        if (lines.firstOrNull()?.trim() != DELIMITER) return null
        // The index is relative to the list without its first line, so it equals the last content
        // line's index in `lines`.
        val end = lines.drop(1).indexOfFirst { it.trim() == DELIMITER }
        if (end < 0) return null
        // For the lines "---", "a: 1", "---", `end` is 1, so `subList(1, 2)` yields just "a: 1".
        return lines.subList(1, end + 1).joinToString("\n")
    }
}
