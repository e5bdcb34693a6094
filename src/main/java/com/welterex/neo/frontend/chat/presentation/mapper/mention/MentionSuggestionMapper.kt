/*
 * Turns a mention query typed in chat into popup rows and notices. suggestionsFor reads the
 * anchors, classifies the query with mentionRequest, and then follows one of four branches:
 * workspace search (gated on index readiness), anchor browsing, directory listing, or a line-range
 * request against the focused file. Every branch builds rows through the shared helpers below.
 * Those helpers derive the inserted text, the display name and a shortened path column from each
 * candidate's absolute path and the anchor list. Search, line-range and directory-listing work is
 * done in flows moved to Dispatchers.IO; the anchor branch returns a ready value.
 */
package com.welterex.neo.frontend.chat.presentation.mapper.mention

import com.welterex.neo.frontend.chat.application.mention.selectMentionOf
import com.welterex.neo.frontend.chat.application.port.MentionAnchor
import com.welterex.neo.frontend.chat.application.port.MentionCandidate
import com.welterex.neo.frontend.chat.application.port.MentionCandidateKind
import com.welterex.neo.frontend.chat.application.port.MentionCandidates
import com.welterex.neo.frontend.chat.application.port.MentionOrigin
import com.welterex.neo.frontend.chat.presentation.state.MentionNotice
import com.welterex.neo.frontend.chat.presentation.state.MentionRowIcon
import com.welterex.neo.frontend.chat.presentation.state.MentionSuggestionUiState
import com.welterex.neo.frontend.chat.presentation.state.MentionSuggestionsUiState
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.MessageMention

import java.nio.file.Path
import java.util.Locale

import kotlin.io.path.invariantSeparatorsPathString

import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformLatest

/**
 * Used only as the label of the entry row; queries are never matched against it.
 */
private const val LINES_FORMAT = ":start:end"

/**
 * Label shown for inline images, which have no path or link to take a name from.
 */
private const val INLINE_IMAGE_NAME = "image"

/** Suffix of the line-range entry row. */
private const val LINES_GROUP_SUFFIX = "lines of focused file"

/** Entry row that opens the `:start:end` line-range request; shown while the search query is empty. */
private fun focusedLinesEntryRow(focused: Path): MentionSuggestionUiState.Navigate = MentionSuggestionUiState.Navigate(
    displayText = LINES_FORMAT,
    icon = MentionRowIcon.NAVIGATE,
    pathText = pathColumn(focused, false),
    hint = LINES_GROUP_SUFFIX,
    navigateTo = ":",
)

/**
 * Resolves a `:start:end` line-range request against the focused file:
 *  - No focused file: NO_FOCUSED_FILE.
 *  - More than one `:` or any non-digit character: LINES_MALFORMED.
 *  - Missing start or end (`1`, `10:`): LINES_INCOMPLETE.
 *  - Start below 1: LINES_MALFORMED.
 *  - End before start (`20:10`): LINES_REVERSED.
 *  - Otherwise (`100:200`) a single row mentioning that range.
 */
fun focusedLinesSuggestions(lines: String, focusedFile: Path?): MentionSuggestionsUiState {
    // The focused file is checked before the text is parsed, so any input without a focused file
    // gets this notice.
    if (focusedFile == null) return linesNotice(MentionNotice.NO_FOCUSED_FILE)
    // Example splits: "10:" gives ["10", ""] and "1" gives ["1"]; both reach the incomplete check
    // rather than the malformed one.
    val parts = lines.split(':')

    // An empty part passes this check because all() on an empty string is true; "a:2" and "1:2:3"
    // are rejected here.
    if (parts.size > 2 || !parts.all { part -> part.all { it.isDigit() } }) {
        return linesNotice(MentionNotice.LINES_MALFORMED)
    }

    // An empty part, or a digit run too long for Int, becomes null here and so produces
    // LINES_INCOMPLETE.
    val start = parts.getOrNull(0)?.toIntOrNull()
    val end = parts.getOrNull(1)?.toIntOrNull()
    if (start == null || end == null) return linesNotice(MentionNotice.LINES_INCOMPLETE)
    // Negative numbers cannot occur because '-' already failed the digit check, so this only
    // catches 0.
    if (start < 1) return linesNotice(MentionNotice.LINES_MALFORMED)
    // Equal bounds such as "5:5" pass and select a single line.
    if (start > end) return linesNotice(MentionNotice.LINES_REVERSED)

    // The mention's display name comes from mentionDisplayName, and the path column shows the
    // focused file rather than the range.
    val mention = selectMentionOf(focusedFile, start, end)
    return MentionSuggestionsUiState(
        persistentListOf(
            MentionSuggestionUiState.FocusedLines(
                mention = mention,
                displayText = mentionDisplayName(mention),
                icon = MentionRowIcon.ATTACH,
                pathText = pathColumn(focusedFile, false),
                hint = "focused file lines",
            ),
        ),
    )
}

/** The immutable result for a line-range hint/error, such as incomplete, malformed, or reversed input. */
private fun linesNotice(notice: MentionNotice): MentionSuggestionsUiState =
    MentionSuggestionsUiState(notice = notice)

/** Maps a mention query to popup states: gates workspace search on index readiness and dispatches
 *  workspace search, anchor browse, directory browse and line-range requests. */
fun suggestionsFor(query: String, mentionCandidates: MentionCandidates): Flow<MentionSuggestionsUiState> {
    // Anchors are read once and shared by request parsing and every row builder, so all rows
    // resolve against the same anchor list.
    val anchors = mentionCandidates.anchors()
    val request = mentionRequest(query, anchors)
    return when (request) {
        is MentionRequest.Search -> mentionCandidates.searchReady.transformLatest { ready ->
            // Until the index is ready only the INDEXING notice is shown.
            emitAll(
                when {
                    // transformLatest cancels a running search whenever searchReady emits again,
                    // so a result started before a readiness change is dropped.
                    !ready -> flowOf(MentionSuggestionsUiState(notice = MentionNotice.INDEXING))
                    else -> flow {
                        // The whole candidate flow is collected before any rows are built, so the
                        // popup gets one emission per search rather than partial lists.
                        val searchRows = mentionCandidates.search(request.query).toList().toSearchRows(anchors)
                        val focused = mentionCandidates.focusedFile()
                        val entry = if (focused != null && request.query.isEmpty()) focusedLinesEntryRow(focused) else null
                        // The entry row goes second, e.g. search rows [A, B] become [A, entry, B];
                        // with no search rows the entry stands alone.
                        val rows = (
                            if (entry != null) searchRows.take(1) + entry + searchRows.drop(1)
                            else searchRows
                            ).toImmutableList()
                        // With an empty query, a list with rows shows NAVIGATION_HINT and an empty
                        // list shows NO_OPEN_FILES; a non-empty query shows no notice, or
                        // NO_MATCHES when nothing is found.
                        val (filledNotice, emptyNotice) = if (request.query.isEmpty()) {
                            MentionNotice.NAVIGATION_HINT to MentionNotice.NO_OPEN_FILES
                        } else {
                            null to MentionNotice.NO_MATCHES
                        }
                        emit(MentionSuggestionsUiState(rows, rows.notice(filledNotice, emptyNotice)))
                    }.flowOn(Dispatchers.IO)
                },
            )
        }
        is MentionRequest.Anchors -> {
            // Anchor filtering needs no I/O, so the result is emitted directly without a
            // dispatcher switch.
            val rows = anchors.toAnchorRows(request.filter).toImmutableList()
            flowOf(MentionSuggestionsUiState(rows, rows.notice(null, MentionNotice.NO_MATCHES)))
        }
        is MentionRequest.FocusedLines -> flow {
            // The focused file is looked up inside the IO flow, at collection time.
            emit(focusedLinesSuggestions(request.lines, mentionCandidates.focusedFile()))
        }.flowOn(Dispatchers.IO)
        // Directory listing runs on the IO dispatcher.
        is MentionRequest.ListDir -> flow {
            // Children are fetched once and then filtered and ordered by toDirRows, so filter and
            // tokenPrefix only shape the rows.
            val rows = mentionCandidates.listChildren(request.directory)
                .toDirRows(request.directory, request.filter, request.tokenPrefix, anchors)
                .toImmutableList()
            emit(MentionSuggestionsUiState(rows, rows.notice(null, MentionNotice.NO_MATCHES)))
        }.flowOn(Dispatchers.IO)
    }
}

/** [emptySearchNotice] when there are no rows, [filledSearchNotice] otherwise. */
private fun List<MentionSuggestionUiState>.notice(
    filledSearchNotice: MentionNotice?,
    emptySearchNotice: MentionNotice,
): MentionNotice? = if (isEmpty()) emptySearchNotice else filledSearchNotice

/**
 * Produces one row per candidate and keeps the search order.
 */
fun List<MentionCandidate>.toSearchRows(anchors: List<MentionAnchor>): List<MentionSuggestionUiState> =
    map { it.toSearchRow(anchors) }

/**
 * Keeps anchors whose keyword starts with the filter, ignoring case; an empty filter keeps every
 * anchor.
 */
fun List<MentionAnchor>.toAnchorRows(filter: String): List<MentionSuggestionUiState> =
    this@toAnchorRows.filter { it.keyword.startsWith(filter, ignoreCase = true) }.map { it.toAnchorRow() }

/** Children of [directory] whose name contains [filter], sorted by name: navigable entries first, then a row
 *  mentioning [directory] itself, then mention-only entries. */
fun List<MentionCandidate>.toDirRows(
    directory: Path,
    filter: String,
    tokenPrefix: String,
    anchors: List<MentionAnchor>,
): List<MentionSuggestionUiState> {
    // Candidates without a file name (a filesystem root) are dropped. Sorting uses lowercase names
    // in Locale.ROOT, so ordering does not depend on the user's locale.
    val matching = this@toDirRows
        .filter { it.absolutePath.fileName?.toString()?.contains(filter, ignoreCase = true) ?: false }
        .sortedBy { it.absolutePath.fileName?.toString()?.lowercase(Locale.ROOT) ?: "" }
    // partition puts candidates with isMentionableOnly true in the first list, which become
    // navigation or insert rows; the rest become muted rows.
    val (usable, unusable) = matching.partition { it.isMentionableOnly }
    return buildList {
        addAll(usable.map { it.toNavRow(tokenPrefix, anchors) })
        // This row is always added, even when no child matches, so the returned list is never
        // empty.
        add(mentionThisDirRow(directory, anchors))
        addAll(unusable.map { it.toMentionOnlyRow(anchors) })
    }
}

/**
 * The cases are checked in order: a candidate with isMentionableOnly false becomes a muted row; a
 * directory with a navigate token becomes a navigate row; anything else becomes an insert row
 * hinted by its origin.
 */
private fun MentionCandidate.toSearchRow(anchors: List<MentionAnchor>): MentionSuggestionUiState {
    if (!isMentionableOnly) return toMentionOnlyRow(anchors)
    if (kind == MentionCandidateKind.DIRECTORY) {
        navigateTokenFor(absolutePath, anchors)?.let { navigateTo -> return navigateRow(navigateTo) }
    }
    return insertRow(anchors, hint = mentionHint(origin))
}

/**
 * Muted rows carry no hint text.
 */
private fun MentionCandidate.toMentionOnlyRow(anchors: List<MentionAnchor>): MentionSuggestionUiState.Insert =
    insertRow(anchors, hint = "", muted = true)

/**
 * Selecting the row navigates to the anchor's token, e.g. keyword "project" gives "/project/",
 * which is also shown as "project/".
 */
private fun MentionAnchor.toAnchorRow(): MentionSuggestionUiState.Navigate = MentionSuggestionUiState.Navigate(
    displayText = "$keyword/",
    icon = MentionRowIcon.NAVIGATE,
    pathText = pathColumn(path, true),
    hint = "",
    navigateTo = "/$keyword/",
)

private fun MentionCandidate.toNavRow(tokenPrefix: String, anchors: List<MentionAnchor>): MentionSuggestionUiState =
    when (kind) {
        // The directory name is appended to the current token, e.g. prefix "a/" and name "b" give
        // "a/b/", which opens that directory next.
        MentionCandidateKind.DIRECTORY -> navigateRow(tokenPrefix + fileName() + "/")
        MentionCandidateKind.FILE -> insertRow(anchors, hint = "")
    }

/**
 * Mentions the directory being listed, with a trailing slash in both the name and the inserted
 * text.
 */
private fun mentionThisDirRow(directory: Path, anchors: List<MentionAnchor>): MentionSuggestionUiState.Insert =
    MentionSuggestionUiState.Insert(
        MessageMention.Directory(directory.toString()),
        directoryDisplayName(directory),
        mentionInsertText(directory, anchors, true),
        MentionRowIcon.ATTACH,
        pathColumn(directory, true),
        "",
    )

/**
 * The mention, display name, inserted text and path column are all derived from absolutePath, so
 * they always describe the same entry.
 */
private fun MentionCandidate.insertRow(
    anchors: List<MentionAnchor>,
    icon: MentionRowIcon = MentionRowIcon.ATTACH,
    hint: String,
    muted: Boolean = false,
): MentionSuggestionUiState.Insert = MentionSuggestionUiState.Insert(
    toMention(),
    displayName(),
    mentionInsertText(absolutePath, anchors, kind == MentionCandidateKind.DIRECTORY),
    icon,
    pathColumn(absolutePath, kind == MentionCandidateKind.DIRECTORY),
    hint,
    muted,
)

private fun MentionCandidate.toMention(): MessageMention = when (kind) {
    // The uri is the platform string of the absolute path, not the separator-normalised form used
    // for display.
    MentionCandidateKind.DIRECTORY -> MessageMention.Directory(absolutePath.toString())
    MentionCandidateKind.FILE -> MessageMention.File(absolutePath.toString())
}

/** Path relative to the `project` anchor when it lies under it, otherwise the full path; directories end in `/`. */
private fun mentionInsertText(path: Path, anchors: List<MentionAnchor>, isDirectory: Boolean): String {
    // Only the first anchor whose keyword is "project" is used; other anchors never shorten the
    // inserted text.
    val project = anchors.firstOrNull { it.keyword == "project" }
    // Path.startsWith compares whole segments, so /w/appX does not count as under /w/app. Example:
    // project /w/app and path /w/app/src/Main.kt give "src/Main.kt".
    val body = if (project != null && path.startsWith(project.path)) {
        project.path.relativize(path).invariantSeparatorsPathString
    } else {
        path.invariantSeparatorsPathString
    }
    return if (isDirectory) "$body/" else body
}

private fun MentionCandidate.navigateRow(navigateTo: String): MentionSuggestionUiState.Navigate =
    MentionSuggestionUiState.Navigate(
        displayText = displayName(),
        icon = MentionRowIcon.NAVIGATE,
        pathText = pathColumn(absolutePath, kind == MentionCandidateKind.DIRECTORY),
        hint = "",
        navigateTo = navigateTo,
    )

/**
 * A range shows as "name:start:end", e.g. "Main.kt:10:20", using only the line numbers of its
 * bounds.
 */
fun mentionDisplayName(mention: MessageMention): String = when (mention) {
    is MessageMention.Range -> "${mentionDisplayName(Path.of(mention.uri))}:${mention.start.line}:${mention.end.line}"
    is MessageMention.File -> mentionDisplayName(Path.of(mention.uri))
    is MessageMention.Directory -> mentionDisplayName(Path.of(mention.uri))
    // Inline images have no name, so they get a fixed label; file and link images keep their real name.
    is MessageMention.Image -> when (val src = mention.source) {
        is ImageSource.File -> mentionDisplayName(Path.of(src.path))
        is ImageSource.Link -> src.uri.substringAfterLast('/').ifEmpty { src.uri }
        is ImageSource.Inline -> INLINE_IMAGE_NAME
    }
}

/**
 * Directories get a trailing '/' so they stand apart from files that have the same name.
 */
private fun MentionCandidate.displayName(): String = when (kind) {
    MentionCandidateKind.DIRECTORY -> directoryDisplayName(absolutePath)
    MentionCandidateKind.FILE -> fileName()
}

private fun MentionCandidate.fileName(): String = mentionDisplayName(absolutePath)

private fun directoryDisplayName(absolute: Path): String = "${mentionDisplayName(absolute)}/"

/** The last segment of [path], or the whole path when it has none. */
fun mentionDisplayName(path: Path): String = path.fileName?.toString()
    ?: path.invariantSeparatorsPathString // filesystem root has no name

private fun mentionHint(origin: MentionOrigin): String = when (origin) {
    MentionOrigin.FOCUSED -> "focused file"
    MentionOrigin.OPENED -> "opened in IDE"
    MentionOrigin.SAME_DIR -> "same directory"
    MentionOrigin.PARENT_DIR -> "current directory"
    // Workspace results carry no hint text.
    MentionOrigin.WORKSPACE -> ""
}

/** The last three segments of the normalized path, prefixed with `.../` when segments were dropped. */
private fun pathColumn(path: Path, isDirLike: Boolean): String {
    // Normalising first removes "." and ".." segments, so they are not counted among the three
    // shown segments.
    val absolute = path.normalize()
    val tail = 3
    // Example: /a/b/c/d/e.kt has nameCount 5, so start is 2 and the column reads ".../c/d/e.kt";
    // /a/b gives start 0 and "a/b", without the root because subpath returns a relative path.
    val start = maxOf(0, absolute.nameCount - tail)
    // start equals nameCount only when the path has no name segments, such as a root; the original
    // path string is then shown.
    val shown = if (start == absolute.nameCount) {
        path.invariantSeparatorsPathString
    } else {
        val kept = absolute.subpath(start, absolute.nameCount)
        if (start > 0) {
            ".../${kept.invariantSeparatorsPathString}"
        } else {
            kept.invariantSeparatorsPathString
        }
    }
    // Directory-like paths get a trailing '/', matching the display names and inserted text.
    return if (isDirLike) "$shown/" else shown
}
