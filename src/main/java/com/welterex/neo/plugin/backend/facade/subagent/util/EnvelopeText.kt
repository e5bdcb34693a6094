/*
 * Extracts the text between XML-like tags using a lazy, dot-all regex; firstTagText runs the full
 * scan and keeps only the first non-empty block.
 */
package com.welterex.neo.plugin.backend.facade.subagent.util

/** Trimmed inner text of every `<tag>…</tag>` block, in order, skipping empty ones (case-sensitive, matching only the given tag). */
internal fun String.allTagText(tag: String): List<String> =
    Regex("""(?s)<$tag\b[^>]*>(.*?)</$tag>""")
        .findAll(this)
        .map { it.groupValues[1].trim() }
        .filter { it.isNotEmpty() }
        .toList()

internal fun String.firstTagText(tag: String): String? = allTagText(tag).firstOrNull()
