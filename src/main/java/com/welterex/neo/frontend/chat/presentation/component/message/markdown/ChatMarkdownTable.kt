/*
 * Renders a markdown table node as a grid that scrolls sideways, with column widths and row
 * heights set by the cells' content. The outer composable builds the table model from the source
 * text and node, then hosts the grid in a horizontally scrolling box with a scrollbar overlaid
 * along the bottom. The grid emits stripe backgrounds, cells and divider lines as children tagged
 * with layout ids. A custom measure policy sorts the children by those tags, sizes every column
 * and row, and places everything. Each cell renders its markdown span with the column's alignment
 * and header weight, and relabels any mentions it finds.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMessageMentions
import com.welterex.neo.frontend.chat.presentation.component.mention.withMentionLabels
import com.mikepenz.markdown.annotator.AnnotatorSettings
import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownDimens
import com.mikepenz.markdown.compose.elements.MarkdownDivider
import com.mikepenz.markdown.compose.elements.MarkdownText
import com.mikepenz.markdown.compose.elements.VerticalMarkdownDivider

import org.intellij.markdown.ast.ASTNode
import org.jetbrains.jewel.ui.component.HorizontalScrollbar

/**
 * Stripes fall on every second data row: the remainder of the data-row index divided by this value
 * must be zero.
 */
private const val STRIPE_PERIOD = 2

@Composable
fun ChatMarkdownTable(
    content: String,
    node: ASTNode,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // Only content is a remember key, so a different node with the same content reuses the model
    // built from the first node.
    val model = remember(content) { markdownTableModel(content, node) }
    val horizontalScrollState = rememberScrollState()
    Box(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(horizontalScrollState),
        ) {
            // Inside horizontalScroll the grid gets an unbounded max width, and the measure policy
            // ignores incoming constraints anyway, so the table can be wider than the viewport.
            ChatMarkdownTableGrid(content = content, model = model, style = style)
        }
        HorizontalScrollbar(
            scrollState = horizontalScrollState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

@Composable
private fun ChatMarkdownTableGrid(
    content: String,
    model: MarkdownTableModel,
    style: TextStyle,
) {
    val columns = model.alignments.size
    val rows = model.rows.size
    // An empty table renders nothing. This also keeps the measure policy's maxOf calls away from
    // empty ranges, which would throw.
    if (columns == 0 || rows == 0) return

    val annotatorSettings = annotatorSettings()
    val lineColor = LocalMarkdownColors.current.dividerColor
    val lineThickness = LocalMarkdownDimens.current.dividerThickness
    // The stripe tint is the divider colour at 12% alpha, so stripes follow the theme's line
    // colour.
    val stripeColor = lineColor.copy(alpha = ChatMarkdownTokens.Table.StripeAlpha)
    val modifier = Modifier
        .clip(ChatMarkdownTokens.Table.Shape)
        .border(ChatMarkdownTokens.BorderWidth, lineColor, ChatMarkdownTokens.Table.Shape)
    // The policy captures columns, rows and thickness, so it is rebuilt whenever any of them
    // changes; columns is also what decodes the cell keys.
    val measurePolicy = remember(lineThickness, columns, rows) {
        MeasurePolicy { measurables, _ ->
            val lineWidth = lineThickness.roundToPx()
            val maxCellWidth = ChatMarkdownTokens.Table.MaxCellWidth.roundToPx()
            val stripes = mutableMapOf<Int, Measurable>()
            // Cells are keyed by row * columns + column.
            val cells = HashMap<Int, Measurable>()
            val horizontalLines = mutableListOf<Measurable>()
            val verticalLines = mutableListOf<Measurable>()
            measurables.forEach { measurable ->
                when (val slot = measurable.layoutId) {
                    is TableSlot.Stripe -> stripes[slot.row] = measurable
                    is TableSlot.Cell -> cells[slot.row * columns + slot.column] = measurable
                    // Lines are kept in emission order; a line's index in its list decides which
                    // gap it fills.
                    TableSlot.HorizontalLine -> horizontalLines += measurable
                    TableSlot.VerticalLine -> verticalLines += measurable
                }
            }
            // Each column is as wide as its widest cell's max intrinsic width, capped at
            // maxCellWidth. For example, cells of 40 and 120 px with a 100 px cap give 100.
            // getValue never misses, because every row emits one cell per column even when its AST
            // cell is null.
            val columnWidths = IntArray(columns) { column ->
                (0 until rows).maxOf { row ->
                    cells.getValue(row * columns + column).maxIntrinsicWidth(Int.MAX_VALUE)
                }.coerceAtMost(maxCellWidth)
            }
            // A fixed width makes wider text wrap inside the capped column. index % columns
            // recovers the column from the key.
            val cellPlaceables = cells.mapValues { (index, cell) ->
                cell.measure(Constraints.fixedWidth(columnWidths[index % columns]))
            }
            // A row is as tall as its tallest cell, measured after wrapping.
            val rowHeights = IntArray(rows) { row ->
                (0 until columns).maxOf { column ->
                    cellPlaceables.getValue(row * columns + column).height
                }
            }
            // One line thickness sits between each pair of columns and rows, but not outside them.
            // For example, widths 50, 60 and 70 with 1 px lines give 182.
            val width = columnWidths.sum() + lineWidth * (columns - 1)
            val height = rowHeights.sum() + lineWidth * (rows - 1)
            // Prefix sums with tops[0] = 0. For example, heights 20 and 30 with 1 px lines give
            // tops 0 and 21. Column lefts are built the same way.
            val rowTops = IntArray(rows).also { tops ->
                for (row in 1 until rows) {
                    tops[row] = tops[row - 1] + rowHeights[row - 1] + lineWidth
                }
            }
            val columnLefts = IntArray(columns).also { lefts ->
                for (column in 1 until columns) {
                    lefts[column] = lefts[column - 1] + columnWidths[column - 1] + lineWidth
                }
            }
            // Each stripe covers the full table width and exactly its row's height.
            val stripePlaceables = stripes.mapValues { (row, stripe) ->
                stripe.measure(Constraints.fixed(width, rowHeights[row]))
            }
            val horizontalPlaceables = horizontalLines.map { it.measure(Constraints.fixed(width, lineWidth)) }
            val verticalPlaceables = verticalLines.map { it.measure(Constraints.fixed(lineWidth, height)) }
            layout(width, height) {
                // Stripes are placed first so that they draw beneath the lines and cells placed
                // after them.
                stripePlaceables.forEach { (row, placeable) ->
                    placeable.place(0, rowTops[row])
                }
                // Line i fills the gap above row i + 1. There are exactly rows - 1 lines, so line
                // + 1 never goes out of range.
                horizontalPlaceables.forEachIndexed { line, placeable ->
                    placeable.place(0, rowTops[line + 1] - lineWidth)
                }
                verticalPlaceables.forEachIndexed { line, placeable ->
                    placeable.place(columnLefts[line + 1] - lineWidth, 0)
                }
                cellPlaceables.forEach { (index, placeable) ->
                    val row = index / columns
                    val column = index % columns
                    // Center each cell vertically within its row.
                    val y = rowTops[row] + (rowHeights[row] - placeable.height) / 2
                    placeable.place(columnLefts[column], y)
                }
            }
        }
    }
    Layout(
        content = {
            model.rows.indices
                .filter { isStriped(model = model, row = it) }
                .forEach { row ->
                    Box(
                        modifier = Modifier
                            .layoutId(TableSlot.Stripe(row))
                            .background(stripeColor),
                    )
                }
            model.rows.forEachIndexed { row, cells ->
                model.alignments.forEachIndexed { column, alignment ->
                    ChatMarkdownTableCell(
                        content = content,
                        cell = cells.getOrNull(column),
                        style = style,
                        isHeader = model.hasHeader && row == 0,
                        alignment = alignment,
                        annotatorSettings = annotatorSettings,
                        modifier = Modifier.layoutId(TableSlot.Cell(row = row, column = column)),
                    )
                }
            }
            repeat(rows - 1) {
                // Dividers go only between rows and between columns; the outer frame comes from
                // the border on the clipped modifier.
                MarkdownDivider(
                    modifier = Modifier.layoutId(TableSlot.HorizontalLine),
                    thickness = lineThickness,
                )
            }
            repeat(columns - 1) {
                VerticalMarkdownDivider(
                    modifier = Modifier.layoutId(TableSlot.VerticalLine),
                    thickness = lineThickness,
                )
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

@Composable
private fun ChatMarkdownTableCell(
    content: String,
    cell: ASTNode?,
    style: TextStyle,
    isHeader: Boolean,
    alignment: MarkdownColumnAlignment,
    annotatorSettings: AnnotatorSettings,
    modifier: Modifier = Modifier,
) {
    // Padding and alignment apply even when the cell is null, so a short row keeps the grid's
    // shape.
    Box(
        modifier = modifier.padding(ChatMarkdownTokens.Table.CellPadding),
        contentAlignment = alignment.boxAlignment,
    ) {
        if (cell != null) {
            val repository = LocalMessageMentions.current
            // A header cell is semi-bold; other cells keep the incoming weight. Text alignment
            // follows the column.
            val cellStyle = style.copy(
                fontWeight = if (isHeader) FontWeight.SemiBold else style.fontWeight,
                textAlign = alignment.textAlign,
            )
            val annotatedText = remember(content, cell, cellStyle, repository) {
                val raw = buildAnnotatedString {
                    // The cell style is pushed as a span style so the built text carries it, and
                    // it is popped after the markdown is appended.
                    pushStyle(cellStyle.toSpanStyle())
                    buildMarkdownAnnotatedString(content, cell, annotatorSettings)
                    pop()
                }
                // Mentions are looked up in the plain text of the built string. With no
                // repository, the list is empty and no labels are applied.
                val rawLabels = repository?.mentionsIn(raw.text).orEmpty()
                raw.withMentionLabels(rawLabels)
            }
            MarkdownText(
                content = annotatedText,
                node = cell,
                style = cellStyle,
                sourceContent = content,
            )
        }
    }
}

private fun isStriped(model: MarkdownTableModel, row: Int): Boolean {
    // With a header, row 0 maps to data row -1 and is never striped, so rows 1, 3 and 5 are
    // tinted. Without a header, rows 0, 2 and 4 are tinted.
    val dataRow = if (model.hasHeader) row - 1 else row
    return dataRow >= 0 && dataRow % STRIPE_PERIOD == 0
}

/**
 * Every alignment centres the content vertically in the cell box and changes only the horizontal
 * position.
 */
private val MarkdownColumnAlignment.boxAlignment: Alignment
    get() = when (this) {
        MarkdownColumnAlignment.Start -> Alignment.CenterStart
        MarkdownColumnAlignment.Center -> Alignment.Center
        MarkdownColumnAlignment.End -> Alignment.CenterEnd
    }
