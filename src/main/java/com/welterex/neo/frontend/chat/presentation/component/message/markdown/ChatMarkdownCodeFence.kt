/*
 * Renders a fenced Markdown code block in a chat message. fenceCode and fenceLanguage pull the
 * body and language out of the parser's fence node and the source text. ChatMarkdownCodeFence
 * highlights the whole code once, then CodeFenceLines splits it into lines and cuts each line's
 * styling out of that highlighted text by the line's start offset. Lines are drawn as plain
 * BasicText unless the code holds mentions, in which case each line goes through MentionText with
 * the measured width. The copy button passes the code to onCopyCode with mentions shown as labels.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMessageMentions
import com.welterex.neo.frontend.chat.presentation.component.mention.MentionText
import com.welterex.neo.frontend.chat.presentation.component.mention.withMentionLabels
import com.welterex.neo.frontend.chat.repository.MentionStore
import com.welterex.neo.frontend.highlighting.lineAt
import com.welterex.neo.frontend.highlighting.lineStarts
import com.welterex.neo.frontend.highlighting.rememberHighlightedCode
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.ui.foundation.button.CopyButton
import com.welterex.neo.ui.foundation.text.stringResource
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownPadding
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toImmutableMap
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode

// The code starts after the fence header line; trailing newlines are only trimmed once the fence is closed.
fun fenceCode(content: String, fence: ASTNode): String {
    val children = fence.children
    val headerEnd = children.indexOfFirst { it.type == MarkdownTokenTypes.EOL }
    // With no EOL child yet, only the header has arrived, so there is no body to show and the
    // result is empty.
    if (headerEnd < 0) return ""
    val codeStart = children[headerEnd].endOffset
    val closed = children.lastOrNull()?.type == MarkdownTokenTypes.CODE_FENCE_END

    // For a closed fence the closing marker child is skipped and the body ends at the child before
    // it, so the marker never reaches the result; an open fence runs to its last child.
    val codeEnd = if (closed) {
        children[children.size - 2].endOffset
    } else {
        children.last().endOffset
    }

    val raw = content.subSequence(codeStart, codeEnd)
    return if (closed) raw.trimEnd('\n').toString() else raw.toString()
}

/**
 * Only the first FENCE_LANG child counts; a language that is blank after trimming yields null, the
 * same as having none.
 */
fun fenceLanguage(content: String, fence: ASTNode): String? =
    fence.children
        .firstOrNull { it.type == MarkdownTokenTypes.FENCE_LANG }
        ?.getTextInNode(content)
        ?.toString()
        ?.trim()
        ?.takeIf(String::isNotEmpty)

@Composable
fun ChatMarkdownCodeFence(
    code: String,
    language: String?,
    style: TextStyle,
    onCopyCode: (String) -> Unit,
    onOpenMention: (MessageMention) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The border and the background use the same shape, so the outline and the fill line up at the
    // corners.
    val colors = LocalMarkdownColors.current
    val repository = LocalMessageMentions.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = ChatMarkdownTokens.BorderWidth,
                color = colors.dividerColor,
                shape = ChatMarkdownTokens.CodeBlock.Shape,
            )
            .background(colors.codeBackground, ChatMarkdownTokens.CodeBlock.Shape),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier.padding(LocalMarkdownPadding.current.codeBlock),
            contentAlignment = Alignment.TopStart,
        ) {
            // Highlighting runs on the whole code, not per line, so each line is later styled with
            // the context of the lines around it.
            val highlighted = rememberHighlightedCode(code, language)
            CodeFenceLines(code, highlighted, style, repository, onOpenMention)
        }
        // Keyed on all three captured values, so a click always copies the current code through
        // the current callback and store.
        val copy = remember(onCopyCode, repository, code) {
            {
                onCopyCode(repository.visibleText(code))
            }
        }
        // Declared after the padded code box, so the button is drawn over the code's top-right
        // corner.
        CopyButton(
            onCopy = copy,
            contentDescription = stringResource("message.code.copy"),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(ChatMarkdownTokens.CodeBlock.CopyButtonInset),
        )
    }
}

// Copied text shows mentions by their labels rather than their raw form.
private fun MentionStore?.visibleText(code: String): String =
    AnnotatedString(code).withMentionLabels(
        this?.mentionsIn(code).orEmpty(),
    ).text

@Composable
private fun CodeFenceLines(
    code: String,
    highlighted: AnnotatedString,
    style: TextStyle,
    repository: MentionStore?,
    onOpenMention: (MessageMention) -> Unit,
) {
    // Remembered without keys, so the same splitter instance handles every new version of code for
    // this block.
    val splitter = remember { StreamingLineSplitter() }
    val lines = splitter.lines(code)
    // Recomputed only when code or the store changes, which decides which of the two layouts below
    // is used.
    val hasMentions = remember(code, repository) { repository?.mentionsIn(code).orEmpty().isNotEmpty() }
    // Yields start offsets that are read by the same index as lines and passed to lineAt.
    val starts = remember(lines) { lineStarts(lines) }
    if (!hasMentions) {
        Column {
            lines.forEachIndexed { index, line ->
                key(index) {
                    BasicText(
                        rememberHighlightedLine(line, starts[index], highlighted),
                        style = style,
                        softWrap = true,
                    )
                }
            }
        }
        return
    }
    // Mention lines need the available width, which only BoxWithConstraints provides, so the plain
    // path avoids it.
    BoxWithConstraints {
        val constrained = maxWidth
        Column {
            lines.forEachIndexed { index, line ->
                key(index) {
                    val text = rememberHighlightedLine(line, starts[index], highlighted)
                    CodeFenceLine(line, text, style, repository, constrained, onOpenMention)
                }
            }
        }
    }
}

@Composable
private fun rememberHighlightedLine(line: String, start: Int, highlighted: AnnotatedString): AnnotatedString =
    remember(line, start, highlighted) {
        // An empty line still needs a character so it keeps its height.
        if (line.isEmpty()) AnnotatedString(" ") else highlighted.lineAt(start, line)
    }

@Composable
private fun CodeFenceLine(
    line: String,
    text: AnnotatedString,
    style: TextStyle,
    repository: MentionStore?,
    maxWidth: Dp,
    onOpenMention: (MessageMention) -> Unit,
) {
    MentionText(
        text = text,
        mentions = remember(line, repository) {
            // Mentions are looked up per line, so each MentionText only gets the ones that can
            // occur in its own text; with no store an empty map is passed.
            repository?.mentionsIn(line)
                ?.toImmutableMap()
                ?: persistentMapOf()
        },
        style = style,
        chipStyle = style,
        onOpenMention = onOpenMention,
        maxWidth = maxWidth,
    ) { mentionText, onTextLayout ->
        BasicText(mentionText, style = style, onTextLayout = onTextLayout, softWrap = true)
    }
}
