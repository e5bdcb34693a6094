package com.welterex.neo.frontend.chat.application.port

/** The kind of one offered `@` target. */
enum class MentionCandidateKind { FILE, DIRECTORY }
