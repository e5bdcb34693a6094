/*
 * Parses the text typed after @ into a MentionRequest, and maps a filesystem path back to its
 * mention token. A leading ':' means focused lines, a leading '/' starts anchor navigation, and
 * anything else is a search.
 */
package com.welterex.neo.frontend.chat.presentation.mapper.mention

import com.welterex.neo.frontend.chat.application.port.MentionAnchor
import java.nio.file.Path

/**
 * Prefix that marks a focused-lines mention query.
 */
@PublishedApi
internal const val FOCUSED_LINES_PREFIX = ':'

/**
 * Interprets the `@` [query] against the [anchors] and resolves it into a [MentionRequest].
 *
 * Pure decision logic (no I/O).
 */
fun mentionRequest(query: String, anchors: List<MentionAnchor>): MentionRequest {
    if (query.startsWith(FOCUSED_LINES_PREFIX)) {
        return MentionRequest.FocusedLines(query.drop(1))
    }
    if (!query.startsWith('/')) {
        return MentionRequest.Search(query)
    }
    // For example, "/src/main/Fo" gives the segments [src, main, Fo]. The leaf is "Fo" and
    // tokenPrefix is "/src/main/".
    val segments = query.drop(1).split('/')
    val leaf = segments.last()                                           // partial stem to complete
    val tokenPrefix = query.substring(0, query.length - leaf.length)     // query up to the stem

    // With a single segment such as "/sr", first is null, so the result is Anchors("sr").
    val first = segments.dropLast(1).firstOrNull()                       // navigated keyword, if any
    val anchor = first?.let { kw -> anchors.find { it.keyword == kw } }
    if (anchor != null) {
        // Segments after the keyword are resolved under the anchor path, so "/src/main/Fo" lists
        // the directory src-anchor/main.
        val directory = segments.dropLast(1).drop(1).fold(anchor.path) { dir, name -> dir.resolve(name) }
        return MentionRequest.ListDir(directory.normalize(), leaf, tokenPrefix)
    }
    // No matching anchor: filter anchors by the typed keyword, or by the stem while still at the root.
    return MentionRequest.Anchors(first ?: leaf)
}

/**
 * Maps [path] to the mention token (`/{keyword}/{rel}/`), or null if it falls outside every anchor.
 * A path under several nested anchors resolves to the most specific (deepest) one.
 */
fun navigateTokenFor(path: Path, anchors: List<MentionAnchor>): String? {
    val normalized = path.normalize()
    // Path.startsWith compares whole name elements. The anchor with the most name elements wins.
    val anchor = anchors.filter { normalized.startsWith(it.path) }.maxByOrNull { it.path.nameCount } ?: return null
    val rel = anchor.path.relativize(normalized).joinToString("/") { it.toString() }
    // A path equal to the anchor gives "/keyword/".
    return "/" + anchor.keyword + "/" + if (rel.isEmpty()) "" else "$rel/"
}
