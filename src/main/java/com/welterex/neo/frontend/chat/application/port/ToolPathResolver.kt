/*
 * Maps a tool-call token to an openable target; because it is a fun interface, any lambda can
 * implement it.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.chat.domain.model.PathTarget

/**
 * Decides whether a piece of text in a tool call names a place worth opening, and where.
 *
 * Null means there is nothing to act on for the token.
 */
fun interface ToolPathResolver {
    fun resolve(token: String): PathTarget?
}
