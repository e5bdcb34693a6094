/*
 * Builds heading text from the heading's content node with the style applied. It then swaps
 * mentions found in the plain text for their labels. The result is rendered through
 * `MarkdownText`, and assistive services see it as a heading.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMessageMentions
import com.welterex.neo.frontend.chat.presentation.component.mention.withMentionLabels
import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.MarkdownText
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.findChildOfType

// Renders a markdown heading with mention labels applied to its text.
@Composable
internal fun ChatMarkdownHeading(
    model: MarkdownComponentModel,
    style: TextStyle,
    contentChildType: IElementType? = MarkdownTokenTypes.ATX_CONTENT,
) {
    val markdownMentions = LocalMessageMentions.current
    // If there is no child of the requested type, the whole heading node is annotated instead.
    val contentNode = contentChildType?.let { model.node.findChildOfType(it) } ?: model.node
    val textAnnotator = annotatorSettings()
    // The annotated string is rebuilt only when the source, node, style or mention set changes.
    val mentionedText = remember(model.content, contentNode, style, markdownMentions) {
        buildAnnotatedString {
            // Pushing before and popping after makes the style span cover exactly the annotated
            // content.
            pushStyle(style.toSpanStyle())
            buildMarkdownAnnotatedString(model.content, contentNode, textAnnotator)
            pop()
        }.let { text -> text.withMentionLabels(markdownMentions?.mentionsIn(text.text).orEmpty()) }
    }
    MarkdownText(
        content = mentionedText,
        node = model.node,
        modifier = Modifier.semantics { heading() },
        style = style,
        sourceContent = model.content
    )
}
