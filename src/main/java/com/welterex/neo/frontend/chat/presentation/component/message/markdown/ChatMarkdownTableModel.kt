/*
 * Builds a table model from a GFM table syntax node by collecting header and body cells as rows.
 * It reads column alignment from the separator row's source text and pads or cuts that list to the
 * widest row, with Start as the default.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import org.intellij.markdown.IElementType
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMTokenTypes

private val ALIGNMENT_SPEC = Regex(":?-+:?")

internal fun markdownTableModel(content: String, node: ASTNode): MarkdownTableModel {
    // Null when there is no HEADER child or it holds no cells, so the rows then come from the body
    // alone.
    val header = node.children.cells(GFMElementTypes.HEADER)
    val body = node.children.filter { it.type == GFMElementTypes.ROW }.map { row ->
        row.children.filter { it.type == GFMTokenTypes.CELL }
    }.filter { it.isNotEmpty() }
    val rows = listOfNotNull(header) + body
    // The widest row sets the column count so ragged rows still fit; with no rows there are 0
    // columns and no alignments.
    val columnCount = rows.maxOfOrNull { it.size } ?: 0
    // The separator is sliced from content by node offsets, so content must be the exact text this
    // node was parsed from.
    val declared = node.children
        .firstOrNull { it.type == GFMTokenTypes.TABLE_SEPARATOR }
        ?.let { columnAlignments(content.substring(it.startOffset, it.endOffset)) }
        .orEmpty()
    return MarkdownTableModel(
        rows,
        List(columnCount) { declared.getOrElse(it) { MarkdownColumnAlignment.Start } },
        header != null,
    )
}

private fun List<ASTNode>.cells(rowType: IElementType): List<ASTNode>? =
    firstOrNull { it.type == rowType }
        ?.children
        ?.filter { it.type == GFMTokenTypes.CELL }
        ?.takeIf { it.isNotEmpty() }

// Maps each delimiter cell (e.g. ":---:") to its column alignment.
internal fun columnAlignments(delimiterRow: String): List<MarkdownColumnAlignment> {
    // Removing the outer pipes first stops "| :-- | --: |" from splitting into empty edge specs.
    return delimiterRow.trim()
        .trim('|')
        .split('|')
        .map { spec ->
            val marker = spec.trim()
            when {
                // A spec needs at least one dash, so "::" or "abc" gives Start, ":-:" gives
                // Center, "--:" gives End and ":--" stays Start.
                !marker.matches(ALIGNMENT_SPEC) -> MarkdownColumnAlignment.Start
                marker.startsWith(':') && marker.endsWith(':') -> MarkdownColumnAlignment.Center
                marker.endsWith(':') -> MarkdownColumnAlignment.End
                else -> MarkdownColumnAlignment.Start
            }
        }
}
