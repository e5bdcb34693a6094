package com.welterex.neo.frontend.chat.application.port

import java.nio.file.Path

/** One path offered to the `@` picker. */
data class MentionCandidate(
    val absolutePath: Path,
    val kind: MentionCandidateKind,
    val origin: MentionOrigin = MentionOrigin.WORKSPACE,
    val isMentionableOnly: Boolean = true,
)
