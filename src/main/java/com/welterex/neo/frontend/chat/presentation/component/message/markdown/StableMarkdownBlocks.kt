/*
 * Keeps top-level markdown blocks stable while a message streams in. Each call to blocks compares
 * the new parse with the one stored by the previous call and returns an immutable list. Because
 * the stored parse carries over between calls, calls must arrive in emission order.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import org.intellij.markdown.ast.ASTNode

/**
 * Maps each emission's top-level nodes to blocks. A node that is the same block as the previous
 * emission's node at its index reuses that previous node and the previous content, so unchanged
 * blocks stay identical between emissions; every other node is paired with the current content.
 */
internal class StableMarkdownBlocks {
  /**
   * Holds the last emission's content and nodes; it is null until the first call, so that first
   * call pairs every node with its own content.
   */
  private var previous: Pair<String, List<ASTNode>>? = null

  fun blocks(content: String, nodes: List<ASTNode>): ImmutableList<MarkdownBlock> {
    val prior = previous
    val blocks: List<MarkdownBlock> =
      if (prior == null) {
        nodes.map { MarkdownBlock(it, content) }
      } else {
        val (oldContent, oldNodes) = prior
        nodes.mapIndexed { index, node ->
          val oldNode = oldNodes.getOrNull(index)
          if (oldNode != null && oldNode.isSameBlockAs(node)) {
            // The old node keeps its old content because node offsets index into the text they
            // were parsed from. For example, with two old blocks and three new ones where the
            // first two match, those two are reused and only the third is paired with the new
            // content.
            MarkdownBlock(oldNode, oldContent)
          } else {
            MarkdownBlock(node, content)
          }
        }
      }
    // The raw new nodes are stored, not the reused ones, so the next call compares against this
    // emission's parse.
    previous = content to nodes
    return blocks.toImmutableList()
  }
}
