/*
 * Pairs an offset span with the text that was removed there.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

data class DiffSessionRevert(
    val startOffset: Int,
    val endOffset: Int,
    val removedText: String,
)
