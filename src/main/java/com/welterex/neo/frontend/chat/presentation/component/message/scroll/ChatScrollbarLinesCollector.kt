/*
 * Turns each batch of visible key/size pairs into height records in the shared ChatRowHeights.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.scroll

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Records the measured size of each visible item whose key matches one of the current lines into
 * [heights], under that line's kind. Items without a matching line are skipped.
 */
internal class ChatScrollbarLinesCollector(
    private val currentLines: State<List<ChatScrollLine>>,
    private val heights: ChatRowHeights,
) : FlowCollector<List<Pair<String, Int>>> {
    override suspend fun emit(visible: List<Pair<String, Int>>) {
        // Rebuilt on every emission from the latest lines; if a key appears twice, the last line's
        // kind wins.
        val kinds = currentLines.value.associate { it.key to it.kind }
        for ((key, size) in visible) {
            kinds[key]?.let { kind -> heights.record(key, kind, size) }
        }
    }
}
