package com.welterex.neo.frontend.chat.application.port

import kotlinx.coroutines.flow.Flow
import java.nio.file.Path

/** The frontend half of the file-mention picker. */
interface MentionCandidates {
    /** Matches for [query], one [MentionCandidate] event per hit. */
    fun search(query: String): Flow<MentionCandidate>

    /** Children of [directory] so the picker can expand level by level. */
    fun listChildren(directory: Path): List<MentionCandidate>

    /** The roots worth referencing. */
    fun anchors(): List<MentionAnchor>

    /** Whether [search] is ready to return results. */
    val searchReady: Flow<Boolean>

    /** The currently focused file, if any. */
    fun focusedFile(): Path? = null
}
