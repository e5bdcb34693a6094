/*
 * Groups the colours, typography, dimensions, padding and components that chat markdown uses;
 * `@Immutable` lets Compose skip recomposition when equal instances arrive.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Immutable
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.MarkdownDimens
import com.mikepenz.markdown.model.MarkdownPadding
import com.mikepenz.markdown.model.MarkdownTypography
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.text.LocalTextContextMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.SpanStyle
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.ui.foundation.menu.KeybindingContextMenuRepresentation
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownHeader
import com.mikepenz.markdown.compose.elements.MarkdownTable
import com.mikepenz.markdown.model.MarkdownAnnotator
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.markdownAnnotatorConfig
import com.mikepenz.markdown.model.markdownDimens
import com.mikepenz.markdown.model.markdownPadding
import com.mikepenz.markdown.utils.codeSpanStyle
import com.mikepenz.markdown.utils.getUnescapedTextInNode
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode

@Immutable
class ChatMarkdownStyle(
    val colors: MarkdownColors,
    val typography: MarkdownTypography,
    val dimens: MarkdownDimens,
    val padding: MarkdownPadding,
    val components: MarkdownComponents,
)

// Sets up the markdown rendering context for chat messages. ProvideChatMarkdown builds a
// remembered style from colors, typography, spacing and custom components, adds a cache, a link
// handler and a selection context menu, and exposes all of them to its content through composition
// locals. The custom components send fenced and indented code to one code view, headings and
// tables to the library renderers, and paragraphs to a chat paragraph that receives the link and
// mention callbacks. The inline code annotator renders code spans CommonMark style: it drops the
// backtick delimiters, turns line endings into spaces and trims a single padding space from each
// end.
/**
 * Has no usable default, so any read outside ProvideChatMarkdown throws immediately instead of
 * rendering with an unconfigured style.
 */
internal val LocalChatMarkdownStyle = staticCompositionLocalOf<ChatMarkdownStyle> {
    error("ChatMarkdownStyle is available only inside ProvideChatMarkdown")
}

internal val LocalChatMarkdownCache = staticCompositionLocalOf<ChatMarkdownCache> {
    error("ChatMarkdownCache is available only inside ProvideChatMarkdown")
}

@Composable
internal fun ProvideChatMarkdown(
    onOpenLink: (String) -> Unit,
    onCopyCode: (String) -> Unit,
    onCopyLink: (String) -> Unit,
    onOpenMention: (MessageMention) -> Unit,
    onAskAboutSelection: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val style = rememberChatMarkdownStyle(onCopyCode, onCopyLink, onOpenMention)
    // The menu below is remembered once with no keys, so it reads the callback through this
    // updated state and always invokes the latest onAskAboutSelection without being rebuilt.
    val currentOnAsk by rememberUpdatedState(onAskAboutSelection)
    val menuRepresentation = remember {
        SelectionOnlyTextContextMenu { selected ->
            currentOnAsk(selected)
        }
    }
    // Providing style.colors as LocalMarkdownColors makes the library's own renderers use the same
    // palette as the chat components.
    CompositionLocalProvider(
        LocalTextContextMenu provides menuRepresentation,
        LocalContextMenuRepresentation provides KeybindingContextMenuRepresentation,
        LocalMarkdownColors provides style.colors,
        LocalUriHandler provides rememberChatUriHandler(onOpenLink),
        LocalChatMarkdownStyle provides style,
        LocalChatMarkdownCache provides rememberChatMarkdownCache(),
    ) {
        content()
    }
}

@Composable
private fun rememberChatMarkdownStyle(
    onCopyCode: (String) -> Unit,
    onCopyLink: (String) -> Unit,
    onOpenMention: (MessageMention) -> Unit,
): ChatMarkdownStyle {
    val colors = rememberChatMarkdownColors()
    val typography = rememberChatMarkdownTypography()
    val dimens = markdownDimens()
    val padding = markdownPadding(
        block = ChatMarkdownTokens.BlockVerticalSpacing,
        listItemTop = ChatMarkdownTokens.ListItemVerticalSpacing,
        listItemBottom = ChatMarkdownTokens.ListItemVerticalSpacing,
        codeBlock = ChatMarkdownTokens.CodeBlock.Padding,
    )
    val components = rememberChatMarkdownComponents(onCopyCode, onCopyLink, onOpenMention)
    // Keyed on all five parts, so a new ChatMarkdownStyle is created only when one of them
    // changes. The components are keyed on the callbacks, so callers that pass fresh lambdas on
    // every recomposition also produce a new style each time.
    return remember(colors, typography, dimens, padding, components) {
        ChatMarkdownStyle(colors, typography, dimens, padding, components)
    }
}

@Composable
private fun rememberChatMarkdownComponents(
    onCopyCode: (String) -> Unit,
    onCopyLink: (String) -> Unit,
    onOpenMention: (MessageMention) -> Unit,
): MarkdownComponents = remember(onCopyCode, onCopyLink, onOpenMention) {
    markdownComponents(
        codeFence = {
            ChatMarkdownCodeFence(
                fenceCode(it.content, it.node),
                fenceLanguage(it.content, it.node),
                it.typography.code,
                onCopyCode,
                onOpenMention,
            )
        },
        codeBlock = {
            ChatMarkdownCodeFence(
                fenceCode(it.content, it.node),
                fenceLanguage(it.content, it.node),
                it.typography.code,
                onCopyCode,
                onOpenMention,
            )
        },
        heading1 = { MarkdownHeader(it.content, it.node, it.typography.h1) },
        heading2 = { MarkdownHeader(it.content, it.node, it.typography.h2) },
        heading3 = { MarkdownHeader(it.content, it.node, it.typography.h3) },
        heading4 = { MarkdownHeader(it.content, it.node, it.typography.h4) },
        heading5 = { MarkdownHeader(it.content, it.node, it.typography.h5) },
        heading6 = { MarkdownHeader(it.content, it.node, it.typography.h6) },
        setextHeading1 = {
            MarkdownHeader(it.content, it.node, it.typography.h1, MarkdownTokenTypes.SETEXT_CONTENT)
        },
        setextHeading2 = {
            MarkdownHeader(it.content, it.node, it.typography.h2, MarkdownTokenTypes.SETEXT_CONTENT)
        },
        paragraph = { model ->
            ChatMarkdownParagraph(model, onCopyLink, onOpenMention)
        },
        table = { MarkdownTable(it.content, it.node, it.typography.text) },
    )
}

@Composable
private fun rememberChatUriHandler(onOpenLink: (String) -> Unit): UriHandler =
    remember(onOpenLink) {
        object : UriHandler {
            override fun openUri(uri: String) {
                onOpenLink(uri)
            }
        }
    }

@Composable
internal fun rememberChatCodeSpanAnnotator(style: ChatMarkdownStyle, eolAsNewLine: Boolean): MarkdownAnnotator {
    val codeSpanStyle = style.typography.codeSpanStyle
    return remember(codeSpanStyle, eolAsNewLine) { tightCodeSpanAnnotator(codeSpanStyle, eolAsNewLine) }
}

internal fun tightCodeSpanAnnotator(codeSpanStyle: SpanStyle, eolAsNewLine: Boolean): MarkdownAnnotator =
    markdownAnnotator(
        markdownAnnotatorConfig(eolAsNewLine = eolAsNewLine),
    ) { content, child ->
        if (child.type != MarkdownElementTypes.CODE_SPAN) return@markdownAnnotator false
        pushStyle(codeSpanStyle)
        append(commonMarkCodeSpanText(content, child))
        pop()
        true
    }

private fun commonMarkCodeSpanText(content: String, child: ASTNode): String {
    // The first and last children are the backtick delimiter runs, so only the inner nodes are
    // joined into the visible text.
    val raw = child.children
        .drop(1)
        .dropLast(1)
        .joinToString("") { it.getUnescapedTextInNode(content) }
    // "\r\n" is replaced before the single characters so a Windows line ending becomes one space,
    // not two. For example, "a\r\nb" becomes "a b".
    val flattened = raw
        .replace("\r\n", " ")
        .replace('\n', ' ')
        .replace('\r', ' ')
    // Examples: " a " becomes "a", " a" stays as it is, and "   " stays as it is because it
    // contains only spaces.
    return if (flattened.hasStrippableSpacePadding()) flattened.drop(1).dropLast(1) else flattened
}

// One leading and trailing space is stripped only when both are present and the span is not all spaces.
private fun String.hasStrippableSpacePadding(): Boolean =
    length >= 2 && first() == ' ' && last() == ' ' && any { it != ' ' }
