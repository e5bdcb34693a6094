/*
 * Keeps a chat composer's editable text, focus, layout and completion-dismissal state, and
 * performs caret moves and mention or quote edits on it. Mentions live inside the text in the form
 * produced by MentionStore, so drafts and mention maps are decoded from the live text on each
 * call. Each edit runs in one TextFieldState edit block that both replaces a span and sets the
 * caret. Layout-dependent queries return early until a TextLayoutResult has been stored in layout.
 * Mention splices record the resulting text in dismissedCompletionText, while trigger insertion
 * and token navigation reset it to null.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange

import com.welterex.neo.frontend.chat.application.mention.withImageFormat
import com.welterex.neo.frontend.chat.presentation.mapper.token.PromptCompletableToken
import com.welterex.neo.frontend.chat.repository.MentionStore
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMentionStore

/**
 * Holds the composer's text, focus and layout state, plus the edits and
 * queries the view logic needs.
 *
 * Mutation goes through a [TextFieldState] edit block, so every span
 * operation targets the live text.
 */
@Stable
class ChatPromptState(
    private val mentions: MentionStore,
    initialSegments: List<PromptSegment> = emptyList(),
) {
    val focusRequester = FocusRequester()

    /**
     * Initial segments are encoded by the same store that later decodes the text, so a restored
     * draft round-trips through mentions.
     */
    val text = TextFieldState(mentions.encode(initialSegments))

    /** Text at which a completion was last accepted or dismissed; null when none. */
    var dismissedCompletionText by mutableStateOf<String?>(null)

    /** Null before the first layout, gating layout-dependent work. */
    var layout by mutableStateOf<TextLayoutResult?>(null)

    var focused by mutableStateOf(false)

    /**
     * Decodes the current text into segments on every call; Prompt.of decides when the result is
     * null.
     */
    fun draft(): Prompt? = Prompt.of(mentions.segmentsOf(text.text))

    fun mentionsInText(): Map<Int, PromptSegment.Mention> = mentions.mentionsIn(text.text)

    /**
     * Using min and max handles a backward selection, so a selection from 5 back to 2 covers
     * indices 2, 3 and 4; a collapsed caret covers nothing.
     */
    fun isSelected(index: Int): Boolean {
        val selection = text.selection
        return !selection.collapsed && index in selection.min until selection.max
    }

    /**
     * The dismissal marker is reset too, so completion is not suppressed on the next text typed.
     */
    fun clear() {
        text.clearText()
        dismissedCompletionText = null
    }

    /** Replaces the active `@partial` token with a real mention. */
    suspend fun acceptMention(
        token: PromptCompletableToken.Mention,
        displayText: String,
        mention: MessageMention,
    ) = spliceMention(
        start = token.start,
        end = token.end,
        mention = PromptSegment.Mention(displayText, mention.withImageFormat()),
    )

    // A token that contains encoded mention characters is not completable.
    fun completionToken(): PromptCompletableToken? = PromptCompletableToken
        .promptToken(text.text.toString(), text.selection.start)
        ?.takeIf { t -> text.text.subSequence(t.start, t.end).none(mentions::contains) }

    /** swap the token text, move the caret to its end. */
    fun replaceToken(token: PromptCompletableToken, replacement: String) {
        // The caret lands at token.start plus the replacement length; replacing a token spanning 4
        // to 8 with a six-character string puts the caret at 10.
        text.edit {
            replace(token.start, token.end, replacement)
            selection = TextRange(token.start + replacement.length)
        }
    }

    fun moveCaretToEnd() {
        text.edit { selection = TextRange(length) }
    }

    /** Snaps the caret to the glyph under [localPoint]. No-op before layout. */
    fun moveCaretTo(localPoint: Offset) {
        val result = layout ?: return
        // The offset is clamped to the text bounds in case the stored layout no longer matches the
        // current text.
        val offset = result.getOffsetForPosition(localPoint).coerceIn(0, text.text.length)
        text.edit { selection = TextRange(offset) }
    }

    /** The caret's bounding box in field-local pixels, or null before layout. */
    fun caretRect(): Rect? {
        val result = layout ?: return null
        // The caret start is clamped with the same bounds as moveCaretTo before asking the layout
        // for its rectangle.
        return result.getCursorRect(text.selection.start.coerceIn(0, text.text.length))
    }

    /**
     * Inserts a mention at the caret with no trigger. Separates it from a
     * preceding non-whitespace character with a space; the trailing space
     * follows the same caret rule as [spliceMention].
     */
    fun insertMention(displayText: String, mention: MessageMention) {
        val caret = text.selection.start
        // At caret 0, getOrNull yields null, so no space is added; after "hi" with the caret at 2,
        // a leading space is added.
        val prefix = if (text.text.getOrNull(caret - 1)?.isWhitespace() == false) " " else ""
        spliceMention(caret, caret, PromptSegment.Mention(displayText, mention), prefix)
    }

    fun appendQuote(quoted: String) {
        text.edit {
            // Blank line before the block so it never fuses with the body;
            // no leading gap into an empty composer.
            val separator = when {
                // An empty composer gets no separator, text ending in a newline gets one more, and
                // other text gets two, so "body" becomes "body" plus a blank line before the
                // fence.
                length == 0 -> ""
                toString().endsWith("\n") -> "\n"
                else -> "\n\n"
            }
            // Trailing newlines are trimmed so the closing fence follows the quote directly, and
            // the block ends with a newline so the caret sits below the fence.
            val block = separator + "```\n" + quoted.trimEnd('\n') + "\n```\n"
            replace(length, length, block)
            selection = TextRange(length)
        }
    }

    /** Shared caret rule: after accept/insert the caret lands past the appended trailing space. */
    private fun spliceMention(
        start: Int,
        end: Int,
        mention: PromptSegment.Mention,
        prefix: String = "",
    ) {
        // With prefix " " and an encoded mention of length n, the replacement is n + 2 characters
        // and the caret ends at start + n + 2.
        val replacement = prefix + mentions.encode(listOf(mention)) + " "
        text.edit {
            replace(start, end, replacement)
            selection = TextRange(start + replacement.length)
        }
        // Storing the post-splice text marks completion as dismissed for exactly this text.
        dismissedCompletionText = text.text.toString()
    }

    /** Replaces the selection with the trigger `@` and places the caret after it. */
    fun insertMentionTrigger() {
        text.edit {
            // With selection 3 to 7, the four characters become "@" and the caret moves to 4.
            val start = selection.min
            val end = selection.max
            replace(start, end, "@")
            selection = TextRange(start + 1)
        }
        // Clearing the marker lets the fresh trigger open completion.
        dismissedCompletionText = null
    }

    /** Rewrites the token to the trigger `@` followed by [body]. */
    fun navigateToken(token: PromptCompletableToken.Mention, body: String) {
        // Reuses replaceToken, so the caret ends right after the rewritten body.
        replaceToken(token, "@$body")
        dismissedCompletionText = null
    }
}

// Creates a prompt-editing state once per composition, seeded from the draft's segments and the
// local mention store. It keeps two collectors running: one clears a stale dismissed completion,
// and the other reports each changed draft.
private const val QUOTE_FENCE = "```"

@Composable
fun rememberPromptEditingState(
    draft: Prompt?,
    onDraftChange: (Prompt?) -> Unit,
): ChatPromptState {
    val mentions = LocalMentionStore.current
    // Keyed on nothing, so a later draft argument never reseeds it, and a null draft starts empty.
    val state = remember { ChatPromptState(mentions, draft?.segments ?: emptyList()) }
    // Lets the collector below call the newest callback without restarting.
    val currentOnDraftChange by rememberUpdatedState(onDraftChange)
    // Clear the dismissed completion once the text differs from it.
    LaunchedEffect(state) {
        snapshotFlow { state.text.text.toString() }.collect { updatedText ->
            if (state.dismissedCompletionText != updatedText) {
                state.dismissedCompletionText = null
            }
        }
    }
    LaunchedEffect(state) {
        snapshotFlow { state.draft() }.collect { updated -> currentOnDraftChange(updated) }
    }
    return state
}
