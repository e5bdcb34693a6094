/*
 * Pairs a parsed markdown node with the source text its offsets index into.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import org.intellij.markdown.ast.ASTNode

class MarkdownBlock(
    val node: ASTNode,
    val content: String,
)
