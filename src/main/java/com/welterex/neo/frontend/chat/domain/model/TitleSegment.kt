/*
 * Splits a title into plain and linked pieces, each with display text, so the title renders
 * uniformly.
 */
package com.welterex.neo.frontend.chat.domain.model

/**
 * One segment of a title: either plain text or a link to [target].
 */
sealed interface TitleSegment {
    val text: String

    data class Plain(override val text: String) : TitleSegment

    data class Link(
        override val text: String,
        val target: PathTarget
    ) : TitleSegment
}
