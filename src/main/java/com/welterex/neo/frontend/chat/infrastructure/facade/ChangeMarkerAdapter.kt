/*
 * Mirrors diff sessions into editor markers. start launches a collector in the given scope that
 * runs for as long as the scope lives. On each emission it clears every marker and then sets one
 * marker list per document path, built from the ranges of every session's files.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import com.welterex.neo.platform.facade.files.Markers
import com.welterex.neo.platform.facade.files.TextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Projects diff session ranges into the file-editor marker facade. */
class ChangeMarkerAdapter(
    private val diffs: StateFlow<List<DiffSessionUiState>>,
    private val markers: Markers,
) {
    fun start(scope: CoroutineScope) {
        scope.launch {
            diffs.collect { sessions ->
                markers.clear()
                // Files from different sessions that share a documentPath are merged. For example,
                // two sessions that each hold one range in the same path produce a single
                // setMarkers call with two ranges, after their per-file lists are flattened. An
                // empty session list leaves only the clear.
                sessions
                    .flatMap { session -> session.files.values }
                    .groupBy({ file -> file.documentPath }) { file ->
                        file.ranges.map { range ->
                            TextRange(range.offsets.startOffset, range.offsets.endOffset)
                        }
                    }
                    .forEach { (documentPath, ranges) ->
                        markers.setMarkers(
                            documentPath,
                            ranges.flatten(),
                        )
                    }
            }
        }
    }
}
