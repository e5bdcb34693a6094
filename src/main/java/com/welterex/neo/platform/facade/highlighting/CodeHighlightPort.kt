/*
 * Turns source text in a named language into a flow of styled span lists.
 */
package com.welterex.neo.platform.facade.highlighting

import kotlinx.coroutines.flow.Flow

interface CodeHighlightPort {
    fun highlight(
        code: String,
        language: String,
    ): Flow<List<HighlightSpan>>
}
