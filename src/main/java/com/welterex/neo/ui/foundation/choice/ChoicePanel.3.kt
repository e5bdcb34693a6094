/*
 * Fills the width with a clipped SubcomposeLayout and hands measuring to measureTallestPages,
 * passing the pages, the page and content composables and a remembered height state. That state
 * starts null and is recreated whenever the pages, density or text style change, so a height found
 * for one set of inputs is never reused for another.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.SubcomposeSlotReusePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

@Composable
private fun TallestPageLayout(
    pages: ImmutableList<ChoicePage>,
    page: @Composable (index: Int) -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val style = LocalTextStyle.current
    // Reset the measured height whenever the pages, density or text style change.
    val measured = remember(pages, density, style) { mutableStateOf<TallestPageHeight?>(null) }

    val knownTallest = measured.value
    // A reuse policy of zero keeps no disposed slots for later reuse.
    val state = remember { SubcomposeLayoutState(SubcomposeSlotReusePolicy(0)) }
    // Keep the pages from drawing outside the panel.
    val modifier = Modifier
        .fillMaxWidth()
        .clipToBounds()
    // Keyed on the current height, so each change to the state builds a new policy lambda and the
    // layout measures again with that value.
    val measurePolicy: SubcomposeMeasureScope.(Constraints) -> MeasureResult =
        remember(knownTallest, pages, page, content, measured) {
            { constraints ->
                measureTallestPages(knownTallest, content, pages, page, measured, constraints)
            }
        }
    SubcomposeLayout(state, modifier = modifier, measurePolicy = measurePolicy)
}
