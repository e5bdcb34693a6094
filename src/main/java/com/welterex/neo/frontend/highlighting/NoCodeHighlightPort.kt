/*
 * Supplies a highlighter that styles nothing, the default behind the highlight composition local.
 */
package com.welterex.neo.frontend.highlighting

import com.welterex.neo.platform.facade.highlighting.CodeHighlightPort
import com.welterex.neo.platform.facade.highlighting.HighlightSpan
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * A [CodeHighlightPort] that styles nothing: the flow completes with no spans, so
 * every code block stays plain. Used as the [LocalCodeHighlightPort] default.
 */
internal object NoCodeHighlightPort : CodeHighlightPort {
    /**
     * The flow completes without emitting, so rememberHighlightedCode never replaces its plain
     * text.
     */
    override fun highlight(code: String, language: String): Flow<List<HighlightSpan>> =
        emptyFlow()
}
