/*
 * Renders the chat prompt's editable text and routes its keyboard, focus, paste and drag-and-drop
 * input to a PromptController. The composable reads the controller's editing state and derives the
 * mentions in the current text. It feeds those mentions, with a width-based reserve, into an
 * output transformation so the shown text leaves room for chips painted over it. Positioning and
 * layout callbacks write back into shared state: the measured width drives the reserve, and the
 * text layout is stored on the editing state, where the chips and the drop caret read it. Key
 * events are intercepted before the field sees them, so arrows, Tab, Escape and Enter serve
 * suggestions and message editing first.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.pasteText
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.chat.presentation.component.mention.MentionChips
import com.welterex.neo.frontend.chat.presentation.component.mention.rememberMentionReserve
import com.welterex.neo.frontend.chat.presentation.theme.ChatDropDefaults
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.ui.foundation.text.stringResource
import kotlinx.collections.immutable.toImmutableMap
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * The prompt's multiline text field.
 *
 * [BasicTextField] doesn't ship a placeholder, so the decorator renders one while the text is empty,
 * and draws the mention chips over the text. Enter sends (or picks the selected suggestion);
 * Shift+Enter inserts a newline (see [insertNewline]). Clicking a chip opens its mention.
 */
@Composable
public fun PromptTextField(controller: PromptController) {
    val state = controller.editing
    val attachmentReceiver = controller.attachmentReceiver
    val textStyle = LocalTextStyle.current
    val contentColor = LocalContentColor.current
    val density = LocalDensity.current.density
    val scrollState = rememberScrollState()
    // derivedStateOf only signals a change when the computed map differs, so the transformation
    // below is not rebuilt on every keystroke. Keying on state gives a new derivation if the
    // editing state object changes.
    val mentions by remember(state) { derivedStateOf { state.mentionsInText().toImmutableMap() } }
    // Stays Dp.Infinity until the first positioning pass, so the reserve is first computed against
    // an unbounded width.
    var fieldWidth by remember { mutableStateOf(Dp.Infinity) }
    val reserve = rememberMentionReserve(textStyle, fieldWidth)
    // Rebuilt when mentions, reserve or style change; an output transformation changes only what
    // is displayed, never state.text.
    val transformation = remember(mentions, reserve, textStyle) {
        MentionReserveTransformation(mentions, reserve, textStyle)
    }
    BasicTextField(
        state = state.text,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("chat-prompt-input")
            .onGloballyPositioned {
                // Pixel width divided by density gives dp, e.g. 800 px at density 2.0 becomes 400
                // dp, which recomputes the reserve. The drop target also receives the coordinates
                // and density.
                fieldWidth = (it.size.width / density).dp
                controller.dropTarget.onFieldPositioned(it, density)
            }
            .dragAndDropTarget(
                shouldStartDragAndDrop = controller.dropTarget::acceptsDragEvent,
                target = controller.dropTarget.fieldTarget,
            )
            .semantics { pasteText { attachmentReceiver.paste() } }
            .focusRequester(state.focusRequester)
            .onFocusChanged { state.focused = it.isFocused }
            .onPreviewKeyEvent { handlePromptKey(it, controller) },
        textStyle = textStyle.copy(color = contentColor),
        lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = ToolWindowDefaults.PromptInputMaxLines),
        onTextLayout = { state.layout = it() },
        cursorBrush = SolidColor(contentColor),
        outputTransformation = transformation,
        decorator = object : TextFieldDecorator {
            @Composable
            override fun Decoration(innerTextField: @Composable () -> Unit) {
                // Placeholder, inner field and chips stack at the top-start corner. dropCaret
                // draws after this content, so its bar lies above the text.
                Box(Modifier.fillMaxWidth().dropCaret(controller, contentColor), Alignment.TopStart) {
                    // Checks the raw text rather than the transformed output, so the placeholder
                    // shows exactly when nothing has been typed.
                    if (state.text.text.isEmpty()) {
                        BasicText(
                            text = stringResource("prompt.placeholder"),
                            style = textStyle.copy(color = contentColor.copy(alpha = ToolWindowDefaults.PromptPlaceholderAlpha)),
                        )
                    }
                    // Composed before MentionChips so the chips paint over the text.
                    innerTextField()
                    // The layout is passed as a lambda, so the chips read state.layout when they
                    // need it rather than capturing the value at composition.
                    MentionChips(
                        layout = { state.layout },
                        mentions = mentions,
                        textStyle = textStyle.copy(color = contentColor),
                        onClick = { controller.openMention(it.mention) },
                        // Drawn on top of the field: follow its scroll and clip to its viewport.
                        modifier = Modifier
                            .matchParentSize()
                            .clipToBounds()
                            .offset { IntOffset(x = 0, y = -scrollState.value) },
                        selected = state::isSelected,
                    )
                }
            }
        },
        scrollState = scrollState,
    )
}

/**
 * Draws a bar ChatDropDefaults.dropCaretWidth wide and as tall as the caret rectangle at the
 * caret's top-left. It draws only while dropTarget reports a drag over the prompt and caretRect
 * returns non-null.
 */
@Composable
private fun Modifier.dropCaret(controller: PromptController, color: Color): Modifier {
    val density = LocalDensity.current
    // Converted to pixels once during composition, outside the draw block.
    val width = with(density) { ChatDropDefaults.DropCaretWidth.toPx() }
    return drawWithContent {
        drawContent()
        if (!controller.dropTarget.draggingOverPrompt) return@drawWithContent
        val caret = controller.editing.caretRect() ?: return@drawWithContent
        drawRect(
            color = color,
            topLeft = caret.topLeft,
            size = Size(width, caret.bottom - caret.top),
        )
    }
}

/**
 * Returning true consumes the event; false lets the text field handle it. Only KeyDown is handled,
 * so the matching KeyUp never triggers an action a second time.
 */
private fun handlePromptKey(event: KeyEvent, controller: PromptController): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    val state = controller.editing
    val suggestionsOpen = controller.hasSelectableSuggestions
    return when (event.key) {
        // Consumed only when Ctrl or Meta is held and pasteAttachment returns true. Otherwise the
        // field does its normal paste, and a plain V is typed.
        Key.V -> isPasteShortcut(event) && controller.attachmentReceiver.pasteAttachment()
        Key.DirectionUp -> when {
            suggestionsOpen -> {
                controller.selectPrevious()
                true
            }

            // Only when the prompt is empty, so Up inside multi-line text still moves the caret.
            state.text.text.isEmpty() && controller.canEditLastMessage -> {
                controller.editLastMessage()
                true
            }

            else -> false
        }

        Key.DirectionDown -> when {
            suggestionsOpen -> {
                controller.selectNext()
                true
            }

            else -> false
        }

        Key.Tab -> if (suggestionsOpen) {
            controller.selectSuggestion()
            true
        } else {
            false
        }

        // Suggestions are dismissed before an edit is cancelled, so one press does only one of
        // these.
        Key.Escape -> when {
            suggestionsOpen -> {
                controller.dismissSuggestions()
                true
            }

            controller.isEditingMessage -> {
                controller.cancelEdit()
                true
            }

            else -> false
        }

        // Shift is checked first, so Shift+Enter inserts a newline even while suggestions are
        // open. Enter is always consumed, which means a line break can only come from
        // insertNewline.
        Key.Enter -> when {
            event.isShiftPressed -> {
                state.text.insertNewline()
                true
            }

            suggestionsOpen -> {
                controller.selectSuggestion()
                true
            }

            else -> {
                controller.send()
                true
            }
        }

        else -> false
    }
}

/**
 * Either modifier counts, whatever the platform.
 */
private fun isPasteShortcut(event: KeyEvent): Boolean = event.isMetaPressed || event.isCtrlPressed

/**
 * Replaces the current selection with a hard line break and puts the caret right after it.
 */
private fun TextFieldState.insertNewline() {
    // min and max normalise a backward selection. For example, a selection of 5 to 2 replaces
    // characters 2 to 5 and leaves the caret at 3. An empty selection at 4 inserts at 4 and leaves
    // the caret at 5.
    edit {
        val start = selection.min
        val end = selection.max
        replace(start, end, "\n")
        selection = TextRange(start + 1)
    }
}
