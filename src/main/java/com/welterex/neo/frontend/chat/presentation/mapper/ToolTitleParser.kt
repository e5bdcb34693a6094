/*
 * Splits a tool title into plain and linked segments by testing each token against a resolver.
 * Plain text builds up in a buffer that is flushed into a segment just before each link and at the
 * end. As a result, neighbouring plain tokens merge into one segment and no empty segment is
 * emitted.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.frontend.chat.domain.model.TitleSegment

/**
 * Tokenizes a tool call's [title] into plain and linked segments, keeping the literal whitespace so
 * the concatenated segments still read as the original sentence. [resolve] decides whether a
 * (wrapper-stripped) token is a real, clickable file in the session.
 *
 * The title is never parsed as markup; every token is routed through [resolve], and a token it does not
 * resolve stays plain text.
 */
private val WRAPPER_CHARS: Set<Char> = setOf('`', '"', '\'')

/** A token is a maximal run of non-whitespace, or a run of whitespace. */
private val TITLE_TOKENS = Regex("""\S+|\s+""")

internal fun parseToolTitle(title: String, resolve: (String) -> PathTarget?): List<TitleSegment> {
    val segments = ArrayList<TitleSegment>()
    val plain = StringBuilder()

    fun flushPlain() {
        if (plain.isNotEmpty()) {
            segments.add(TitleSegment.Plain(plain.toString()))
            plain.clear()
        }
    }

    // The pattern matches every character, so the tokens together cover the whole title and the
    // segments concatenate back to it.
    for (match in TITLE_TOKENS.findAll(title)) {
        val token = match.value
        val core = token.trim { it in WRAPPER_CHARS }
        // A token made only of quotes or backticks trims to empty and is never passed to resolve.
        val target = core.takeIf(String::isNotEmpty)?.let(resolve)
        // Whitespace and unresolved tokens fold into the pending plain run.
        if (target == null) {
            plain.append(token)
            continue
        }
        // Keep the token's surrounding quotes/backticks as plain text around the link.
        plain.append(token.substringBefore(core))
        flushPlain()
        segments.add(TitleSegment.Link(text = core, target = target))
        // For a token of a.kt wrapped in backticks, the core is a.kt, so one backtick goes before
        // the link and one after it.
        plain.append(token.substringAfterLast(core))
    }
    flushPlain()
    return segments
}
