/*
 * A MentionCandidates that offers nothing: searches complete with no hits, listings and anchors
 * are empty, and focusedFile keeps the interface default of null.
 */
package com.welterex.neo.frontend.chat.application.port

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import java.nio.file.Path

object EmptyMentionCandidates : MentionCandidates {
    override fun search(query: String): Flow<MentionCandidate> = emptyFlow()
    override fun listChildren(directory: Path): List<MentionCandidate> = emptyList()
    override fun anchors(): List<MentionAnchor> = emptyList()
    /**
     * Reports ready at once, so waiting on searchReady never holds anything back.
     */
    override val searchReady: Flow<Boolean> = flowOf(true)
}
