/*
 * Lays out a choice panel whose content keeps a steady minimum height. Every page is subcomposed
 * out of sight at the current maximum width, and the tallest height is cached in shared state
 * keyed by that width. The content is then measured with that height as its floor. Small helpers
 * draw a muted skip label, report the top offset of the options, and give callbacks that do
 * nothing.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import com.welterex.neo.ui.foundation.text.asString
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.ui.component.Text

// Measures every page once per width, remembers the tallest height and reserves it
// (capped at the panel maximum) as the minimum height of the content.
private fun measurePages(
    known: TallestPageHeight?,
    content: @Composable () -> Unit,
    pages: ImmutableList<ChoicePage>,
    page: @Composable (Int) -> Unit,
    measured: MutableState<TallestPageHeight?>,
    scope: SubcomposeMeasureScope,
    constraints: Constraints,
): MeasureResult {
    // Pages get no minimum height, so each reports its natural height and is not stretched to the
    // incoming floor.
    val pageConstraints = constraints.copy(minHeight = 0)
    // The cache is reused only at a matching width: a cached (400, 320) at maxWidth 400 skips page
    // subcomposition, while maxWidth 360 measures again. An empty page list makes maxOf throw.
    val tallest =
        known?.takeIf { it.width == constraints.maxWidth }?.height ?: scope
            .subcompose(constraints.maxWidth) {
                // Semantics are cleared so these measuring copies stay out of the accessibility
                // tree.
                pages.indices.forEach { index ->
                    Box(modifier = Modifier.clearAndSetSemantics {}) {
                        page(index)
                    }
                }
            }.maxOf { it.measure(pageConstraints).height }
                .also {
                    // Keeps the height so later passes at the same width skip page subcomposition.
                    measured.value = TallestPageHeight(constraints.maxWidth, it)
                }
    // The floor is min(tallest, panel cap) kept within the incoming range: tallest 500, cap 400
    // and range 0..600 give 400.
    val placeables =
        scope
            .subcompose(TallestPageSlot.Content, content)
            .map { measurable ->
                measurable.measure(
                    constraints.copy(
                        minHeight =
                            minOf(tallest, scope.run { ChoiceDefaults.panelMaxHeight.roundToPx() })
                                .coerceIn(constraints.minHeight, constraints.maxHeight),
                    ),
                )
            }
    // With no content, the width falls back to minWidth and the height to 0.
    val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
    val height = placeables.maxOfOrNull { it.height } ?: 0
    // All content pieces sit stacked at the origin.
    return scope.layout(width, height) {
        placeables.forEach { placeable ->
            placeable.place(0, 0)
        }
    }
}

@Composable
private fun RowScope.ChoiceSkipLabel(skip: ChoiceSkip) {
    Text(
        text = skip.label.asString(),
        modifier = Modifier.padding(horizontal = ChoiceDefaults.headerContentSpacing),
        color = mutedContentColor,
    )
}

/**
 * These take an argument and ignore it, for slots that need a callback.
 */
private fun noopText(text: String) = Unit

private fun noopInt(value: Int) = Unit

private fun noopBoolean(value: Boolean) = Unit

private fun optionsTopChanged(
    onOptionsTopChange: (Int) -> Unit,
    coordinates: LayoutCoordinates,
) {
    // The y offset relative to the parent is cut to whole pixels.
    onOptionsTopChange(coordinates.positionInParent().y.toInt())
}
