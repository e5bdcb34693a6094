/*
 * Renders parsed markdown blocks as a vertical stack. Each block's AST node and source text go to
 * the library's MarkdownElement with the shared components. Line-break and whitespace blocks are
 * dropped first. Each remaining block is wrapped in its own padded column, and the padding is the
 * text inset unless the block is a code or table block.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.MarkdownElement
import com.mikepenz.markdown.compose.components.MarkdownComponents
import kotlinx.collections.immutable.ImmutableList
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.IElementType
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes

/**
 * Whether both nodes have the same type and cover the same offset range.
 */
internal fun ASTNode.isSameBlockAs(other: ASTNode): Boolean =
    type == other.type && startOffset == other.startOffset && endOffset == other.endOffset

/**
 * Renders a flat block list; each block is keyed by its start offset for stable identity.
 * Blocks consisting only of line breaks or whitespace are skipped.
 *
 * @param textStartInset Extra start padding applied to non-framed blocks only. Framed blocks
 *   (CODE_FENCE / CODE_BLOCK / TABLE) are always rendered at offset 0.
 */
@Composable
fun ChatMarkdownBody(
    blocks: ImmutableList<MarkdownBlock>,
    components: MarkdownComponents,
    modifier: Modifier = Modifier,
    textStartInset: Dp = 0.dp,
) {
    Column(modifier = modifier) {
        // Filtering runs before forEachIndexed, so index counts only rendered blocks and the first
        // visible block gets no leading spacer, even when blank blocks come before it.
        blocks.asSequence()
            .filterNot { it.node.type in BLANK_BLOCKS }
            .forEachIndexed { index, block ->
                key(block.node.startOffset) {
                    // Keying by start offset lets Compose keep each block's composition when
                    // blocks later in the list change or are appended.
                    val isFramedBlock = block.node.type in FRAMED_BLOCKS
                    // For example, with textStartInset of 16.dp a paragraph starts 16.dp in, while
                    // a fenced code block or table stays at 0.dp.
                    val start = if (isFramedBlock) 0.dp else textStartInset
                    // The inner Column gives each block its own padded container, so the inset
                    // never affects neighbouring blocks.
                    Column(modifier = Modifier.padding(start = start)) {
                        MarkdownElement(
                            node = block.node,
                            components = components,
                            content = block.content,
                            includeSpacer = index > 0,
                        )
                    }
                }
            }
    }
}

/**
 * Block types that are not rendered.
 */
private val BLANK_BLOCKS: Set<IElementType> =
    setOf(MarkdownTokenTypes.EOL, MarkdownTokenTypes.WHITE_SPACE)

/**
 * Block types rendered without the text start inset.
 */
private val FRAMED_BLOCKS: Set<IElementType> = setOf(
    MarkdownElementTypes.CODE_FENCE,
    MarkdownElementTypes.CODE_BLOCK,
    GFMElementTypes.TABLE,
)
