/*
 * Reads the question id of a free-text answer out of Claude Code's answer meta map.
 */
package com.welterex.neo.plugin.backend.facade.claude

import com.welterex.neo.plugin.backend.facade.CustomAnswerMetaPort

/**
 * Claude Code's marker for a free-text answer to a question: the meta map carries
 * `_askUserQuestionCustomAnswer` with `isCustomAnswer = true` and the non-empty `questionId`.
 */
object ClaudeCustomAnswerMeta : CustomAnswerMetaPort {

    override fun questionId(meta: Map<String, Any?>?): String? {
        val custom = meta?.get("_askUserQuestionCustomAnswer") as? Map<*, *> ?: return null
        // The flag must be the Boolean true itself; a string "true" or a missing flag returns
        // null.
        if (custom["isCustomAnswer"] != true) return null
        return (custom["questionId"] as? String)?.takeIf { it.isNotEmpty() }
    }
}
