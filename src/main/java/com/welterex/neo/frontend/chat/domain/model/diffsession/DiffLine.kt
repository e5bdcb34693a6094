/*
 * Pairs one line of text with its role in a rendered diff.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

data class DiffLine(
    val text: String,
    val kind: DiffLineKind,
)
