/*
 * Renders one Markdown paragraph as an annotated string and passes it to MentionText for mention
 * substitution, with MarkdownText doing the drawing inside it. The latest text layout is kept in
 * composable state so a pointer handler can map a secondary-button press to a link URL. On a hit,
 * the handler stores the URL and opens a context menu at the press point, and the menu builds its
 * items from that stored URL. The extension helpers at the end do the hit test and the link
 * lookup.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMessageMentions
import com.welterex.neo.frontend.chat.presentation.component.mention.MentionText
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.ui.foundation.text.stringResource
import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.MarkdownText
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toImmutableMap
import org.jetbrains.jewel.ui.component.ContextMenuItemOption
import org.jetbrains.jewel.ui.component.ContextMenuItemOptionAction
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Markdown paragraph rendered through [MentionText], with mentions resolved from
 * [LocalMessageMentions]. Links carry `LinkAnnotation.Url`; right-click on a Markdown link opens
 * a context menu with Copy link.
 */
@Composable
fun ChatMarkdownParagraph(
    model: MarkdownComponentModel,
    onCopyLink: (String) -> Unit,
    onOpenMention: (MessageMention) -> Unit,
) {
    // Set from onTextLayout and null until the first layout; the right-click handler ignores
    // presses while it is null.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Holds the URL under the last right-click that hit a link; the menu items lambda reads it
    // when called, so the menu shows the link that opened it.
    var linkUrl by remember { mutableStateOf<String?>(null) }
    val menuState = remember { ContextMenuState() }
    val copyLinkLabel = stringResource("message.link.copy")
    val settings = annotatorSettings()

    // Keyed on content, node and paragraph style. The paragraph style is pushed as the base span
    // and popped after the Markdown spans are appended, so inner styles layer on top of it.
    val annotated = remember(model.content, model.node, model.typography.paragraph) {
        buildAnnotatedString {
            pushStyle(model.typography.paragraph.toSpanStyle())
            buildMarkdownAnnotatedString(model.content, model.node, settings)
            pop()
        }
    }
    val mentions = LocalMessageMentions.current
    // Mentions are searched in the plain annotated text; with no provider the map is empty and
    // MentionText gets no substitutions.
    val resolvedMentions = remember(annotated.text, mentions) {
        mentions?.mentionsIn(annotated.text)?.toImmutableMap() ?: persistentMapOf()
    }
    val textColor = LocalMarkdownColors.current.text
    // Remembered per menu state, and pointerInput is keyed on Unit, so the handler is never
    // restarted when the layout changes; it reads the layout state at event time instead.
    val rightClickLinkInput = remember(menuState) {
        PointerInputEventHandler {
            awaitEachGesture {
                // Only the first event of each gesture is inspected; anything but a
                // secondary-button press is left unconsumed.
                awaitPointerEvent().let { event ->
                    if (event.type != PointerEventType.Press) return@let
                    if (event.button != PointerButton.Secondary) return@let
                    val change = event.changes.first()
                    // With no layout or no link under the pointer, the gesture ends without
                    // opening the menu or consuming the event.
                    val currentLayout = layout ?: return@awaitEachGesture
                    linkUrl = currentLayout.linkUrlAt(change.position) ?: return@awaitEachGesture
                    // A zero-size rect at the press point anchors the menu where the click
                    // happened.
                    menuState.status = ContextMenuState.Status.Open(Rect(change.position, 0f))
                    change.consume()
                }
            }
        }
    }

    MentionText(
        text = annotated,
        mentions = resolvedMentions,
        style = model.typography.paragraph,
        chipStyle = model.typography.paragraph.copy(color = textColor),
        onOpenMention = onOpenMention,
        modifier = Modifier.pointerInput(Unit, rightClickLinkInput),
        onTextLayout = { layout = it },
    ) { mentioned, handleTextLayout ->
        val captureLayout = remember(handleTextLayout) {
            { textLayout: TextLayoutResult, _: Color? -> handleTextLayout(textLayout) }
        }
        // The color argument from MarkdownText's layout callback is dropped; only the layout is
        // passed on to handleTextLayout.
        MarkdownText(
            content = mentioned,
            node = model.node,
            style = model.typography.paragraph,
            onTextLayout = captureLayout,
            sourceContent = model.content,
        )
        // The menu is composed inside the text content; its items lambda yields one Copy link
        // entry when a URL is stored and an empty list otherwise.
        LocalContextMenuRepresentation.current.Representation(
            state = menuState,
            items = remember<() -> List<ContextMenuItem>>(copyLinkLabel, onCopyLink) {
                {
                    linkUrl?.let { url ->
                        listOf(copyLinkItem(label = copyLinkLabel, onCopy = { onCopyLink(url) }))
                    }.orEmpty()
                }
            },
        )
    }
}

private fun copyLinkItem(label: String, onCopy: () -> Unit): ContextMenuItemOption = ContextMenuItemOption(
    label = label,
    icon = AllIconsKeys.Actions.Copy,
    action = ContextMenuItemOptionAction.CopyMenuItemOptionAction,
    onSelected = onCopy,
)

/**
 * Returns null for points outside the laid-out box, because getOffsetForPosition would snap them
 * to the nearest character and could report a link the pointer is not over.
 */
internal fun androidx.compose.ui.text.TextLayoutResult.linkUrlAt(position: Offset): String? {
    if (!containsPosition(position)) return null
    return layoutInput.text.linkUrlAt(getOffsetForPosition(position))
}

/**
 * Ranges are half-open, so x of 200f on a layout 200 pixels wide counts as outside.
 */
private fun androidx.compose.ui.text.TextLayoutResult.containsPosition(position: Offset): Boolean =
    position.x in 0f..<size.width.toFloat() && position.y in 0f..<size.height.toFloat()

/**
 * Queries the zero-length range at the offset and returns the first Url annotation found; other
 * link annotation kinds are skipped.
 */
internal fun androidx.compose.ui.text.AnnotatedString.linkUrlAt(offset: Int): String? {
    getLinkAnnotations(offset, offset).forEach { range ->
        (range.item as? LinkAnnotation.Url)?.url?.let { return it }
    }
    return null
}
