/*
 * Holds a start and end character offset for one changed span.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

data class DiffSessionOffsets(
    val startOffset: Int,
    val endOffset: Int,
)
