/*
 * Renders streamed chat markdown by revealing the source text a few characters per frame,
 * reparsing each newly revealed prefix through the shared cache, and handing the parsed blocks to
 * the Markdown composable with a custom body renderer. rememberStreamingText owns the revealed
 * string, and a coroutine in ChatMarkdownContent watches that string and replaces parsedBlocks.
 * When line breaks are preserved, preserveBlankLines first rewrites the text, tracking fenced code
 * so that only blank-line runs outside fences become visible empty paragraphs.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mikepenz.markdown.compose.Markdown
import com.mikepenz.markdown.model.markdownAnimations

import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first

/**
 * Reveal speeds are in characters per frame; the base step means one character every ten frames.
 */
private const val REVEAL_BASE_STEP = 0.1f
private const val REVEAL_MAX_STEP = 5f
private const val REVEAL_CATCHUP_FRAMES = 180f
private const val REVEAL_SMA_WINDOW = 20

/**
 * Renders chat message markdown with the app's [ChatMarkdownStyle].
 * Parsing goes through [LocalChatMarkdownCache].
 */
@Composable
fun ChatMarkdownContent(
    text: String,
    modifier: Modifier = Modifier,
    textStartInset: Dp = 0.dp,
    streaming: Boolean = false,
    /** Keep blank-line gaps of the text as visible empty paragraphs. */
    preserveLineBreaks: Boolean = false,
) {
    val source = remember(text, preserveLineBreaks) {
        if (preserveLineBreaks) preserveBlankLines(text) else text
    }
    val style = LocalChatMarkdownStyle.current
    val cache = LocalChatMarkdownCache.current

    // Reveal advances char-by-char toward the source; once streaming stops it catches up at full speed.
    val display = rememberStreamingText(source, streaming)

    // The first parse is synchronous so the first frame has content; the flag is true only when
    // the reveal already covers the whole source.
    var parsedBlocks by remember { mutableStateOf(cache.parse(display.value, display.value == source)) }
    val latestSource by rememberUpdatedState(source)
    // Keyed on Unit so the collector survives text changes; it reads the source through
    // latestSource instead of restarting.
    LaunchedEffect(Unit) {
        // Reparse for the latest text, coalescing intermediate values the parse couldn't keep up with.
        var lastParsed = display.value
        snapshotFlow { display.value }
            .conflate()
            .collect { current ->
                if (current != lastParsed) {
                    // parseAsync suspends, and conflate drops intermediate reveals made meanwhile,
                    // so only the newest prefix is parsed next.
                    parsedBlocks = cache.parseAsync(current, current == latestSource)
                    lastParsed = current
                }
            }
    }

    val stableBlocks = remember { StableMarkdownBlocks() }
    Markdown(
        parsedBlocks,
        colors = style.colors,
        typography = style.typography,
        modifier = modifier,
        padding = style.padding,
        dimens = style.dimens,
        annotator = rememberChatCodeSpanAnnotator(style, preserveLineBreaks),
        components = style.components,
        animations = markdownAnimations { this },
        success = { success, components, successModifier ->
            ChatMarkdownBody(
                blocks = stableBlocks.blocks(success.content, success.node.children),
                components = components,
                modifier = successModifier,
                textStartInset = textStartInset,
            )
        },
    )
}

/** Reveals [target] gradually; starts out fully revealed. */
@Composable
private fun rememberStreamingText(target: String, streaming: Boolean): State<String> {
    val targetState by rememberUpdatedState(target)
    val streamingState by rememberUpdatedState(streaming)
    // Saveable so reveal progress survives recreation; starting at the target shows existing
    // messages whole instead of replaying them.
    val revealed = rememberSaveable { mutableStateOf(target) }

    LaunchedEffect(Unit) {
        var carry = 0f // fractional-char accumulator
        val rates = FloatArray(REVEAL_SMA_WINDOW) { REVEAL_BASE_STEP } // SMA of desired catch-up speeds
        // Matches the array's sum: 20 slots × 0.1 = 2.0 = 5 × 0.4.
        var rateSum = REVEAL_MAX_STEP * 0.4f
        var rateIndex = 0
        while (true) {
            val src = targetState
            val cur = revealed.value
            when {
                // Snapping keeps revealed a prefix of the target, which take() below relies on.
                cur.length > src.length -> revealed.value = src // target shrank; snap
                cur.length == src.length && cur != src -> revealed.value = src // same length, new text; snap
                cur.length < src.length -> {
                    // Desired speed = "catch up in ~REVEAL_CATCHUP_FRAMES frames", clamped.
                    val desired = if (streamingState) {
                        ((src.length - cur.length) / REVEAL_CATCHUP_FRAMES).coerceIn(REVEAL_BASE_STEP, REVEAL_MAX_STEP)
                    } else REVEAL_MAX_STEP
                    // Rolling sum: subtract the slot being overwritten, add the new value, so
                    // averaging costs O(1) per frame.
                    rateSum += desired - rates[rateIndex]
                    rates[rateIndex] = desired
                    rateIndex = (rateIndex + 1) % REVEAL_SMA_WINDOW
                    // Fractions accumulate, so an average of 0.25 reveals one character every
                    // fourth frame.
                    carry += rateSum / REVEAL_SMA_WINDOW

                    val step = carry.toInt()
                    carry -= step
                    // Built from the current target, so text streamed in since the last frame is
                    // picked up here.
                    revealed.value = src.take(cur.length + step)
                    withFrameNanos { }
                }
                // Fully revealed but still streaming: wait a frame and check again.
                streamingState -> withFrameNanos { } // idle-wait while still streaming
                else -> snapshotFlow { streamingState || targetState != revealed.value }
                    .first { it } // idle until streaming resumes or the target changes
            }
        }
    }
    return revealed
}

/**
 * Each extra blank line becomes a paragraph holding only a non-breaking space, which markdown does
 * not collapse.
 */
private val NBSP_BLANK_LINE = "\u00A0\n\n"

/**
 * Up to three leading spaces, a run of three or more backticks or tildes, then the info string in
 * group 2.
 */
private val FENCE_LINE = Regex(""" {0,3}(`{3,}|~{3,})(.*)""")

/** Outside fenced code, keeps extra blank lines as visible empty paragraphs. */
fun preserveBlankLines(text: String): String {
    val out = StringBuilder()
    var fenceChar = ' '
    var fenceLen = 0
    var pendingBlank = 0
    // '\r' is stripped only for fence matching; lines are copied unchanged.
    for (line in text.split('\n')) {
        val fence = FENCE_LINE.matchEntire(line.trimEnd('\r'))
        // Inside a fence every line, blank ones included, is copied verbatim.
        if (fenceLen > 0) {
            out.append('\n').append(line)
            val run = fence?.groupValues?.get(1).orEmpty()
            // A closing run must use the opening character, be at least as long, and have nothing
            // after it.
            if (run.isNotEmpty() && isFenceClose(run, fenceChar, fenceLen) && fence!!.groupValues[2].isBlank()) {
                fenceChar = ' '
                fenceLen = 0
            }
            continue
        }
        if (line.isBlank()) {
            pendingBlank++
            continue
        }
        // Leading blank lines are dropped because out is still empty; trailing ones are never
        // flushed.
        if (out.isNotEmpty()) {
            // Two blank lines give pendingBlank 2: a normal paragraph break plus one empty
            // paragraph.
            out.append(if (pendingBlank == 0) "\n" else "\n\n" + NBSP_BLANK_LINE.repeat(pendingBlank - 1))
        }
        pendingBlank = 0
        // A backtick run whose info string contains a backtick does not open a fence; tilde runs
        // always do.
        if (fence != null && (fence.groupValues[1][0] == '~' || !fence.groupValues[2].contains('`'))) {
            fenceChar = fence.groupValues[1][0]
            fenceLen = fence.groupValues[1].length
        }
        out.append(line)
    }
    return out.toString()
}

private fun isFenceClose(run: String, fenceChar: Char, fenceLen: Int) = run[0] == fenceChar && run.length >= fenceLen
