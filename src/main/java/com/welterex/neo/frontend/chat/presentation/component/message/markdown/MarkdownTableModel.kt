/*
 * Describes a parsed table as rows of cell nodes, with one alignment per column and a flag for
 * whether a header row is present.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Immutable
import org.intellij.markdown.ast.ASTNode

@Immutable
internal class MarkdownTableModel(
    val rows: List<List<ASTNode>>,
    val alignments: List<MarkdownColumnAlignment>,
    val hasHeader: Boolean,
)
