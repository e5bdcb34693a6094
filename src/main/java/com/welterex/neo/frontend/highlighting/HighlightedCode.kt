/*
 * Turns source text into a styled AnnotatedString for Compose. rememberHighlightedCode waits until
 * the code stops changing, asks the composition-local port for spans, and converts them through
 * styledWith and toSpanStyle. Until matching spans arrive, callers get plain text. lineStarts and
 * lineAt let a caller cut the newline-joined highlighted text back into per-line slices using the
 * same offsets.
 */
package com.welterex.neo.frontend.highlighting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.welterex.neo.platform.facade.highlighting.HighlightSpan
import com.welterex.neo.platform.facade.highlighting.HighlightStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlin.time.Duration.Companion.milliseconds

/** Settle interval before changed code is highlighted. */
private val HighlightDebounce = 150.milliseconds

/**
 * Resolved highlighting for [code] in [language] (null ⇒ empty language). The
 * current [code] is returned plain at once, then replaced with styled spans once
 * the debounced highlight arrives. The effect restarts only when [language] or the
 * [LocalCodeHighlightPort] changes.
 */
@Composable
fun rememberHighlightedCode(code: String, language: String?): AnnotatedString {
    val port = LocalCodeHighlightPort.current
    // Read the latest code inside the effect without restarting it — only a
    // language/port change restarts the stream.
    val latestCode by rememberUpdatedState(code)
    // Keyed on port and language, so switching either resets to plain current code; a code change
    // alone keeps the old styled value, which the final check rejects.
    val styled = remember(port, language) { mutableStateOf(AnnotatedString(code)) }
    LaunchedEffect(port, language) {
        // collectLatest cancels a pending delay or an in-flight highlight whenever the code
        // changes, so only text left unchanged for 150 ms is highlighted.
        snapshotFlow { latestCode }.collectLatest { current ->
            // Settle first: a newer snapshot cancels this and re-arms the delay.
            delay(HighlightDebounce)
            // A port may emit several span lists; each one replaces the previous styling, with
            // offsets taken against current.
            port.highlight(current, language.orEmpty()).collect { spans ->
                styled.value = current.styledWith(spans)
            }
        }
    }
    // `styled` may trail by a debounce tick; never hand back text that disagrees
    // with the composition's current code — fall back to plain until it settles.
    return remember(code, styled.value) {
        // Example: code goes from "ab" to "abc" while styled still holds "ab"; the texts differ,
        // so plain "abc" is returned until the new highlight lands.
        styled.value.takeIf { it.text == code } ?: AnnotatedString(code)
    }
}

/**
 * The offset of each line's first character when [lines] are joined with `\n`:
 * a line's start offset is the previous start plus the previous line's length plus
 * one (the break).
 */
fun lineStarts(lines: List<String>): IntArray =
    lines.runningFold(0) { start, line -> start + line.length + 1 }.toIntArray()

/**
 * The slice of this [AnnotatedString] starting at [start] and as long as [line],
 * carrying the styling of that range.
 */
fun AnnotatedString.lineAt(start: Int, line: String): AnnotatedString =
    subSequence(start, start + line.length)

/** Apply [spans] (offsets into this string) as span styles onto one [AnnotatedString]. */
private fun String.styledWith(spans: List<HighlightSpan>): AnnotatedString {
    val builder = AnnotatedString.Builder(this)
    for (span in spans) {
        // Offsets are used as given, so they must lie within this text, which holds when the port
        // highlighted exactly this string.
        builder.addStyle(span.style.toSpanStyle(), span.start, span.end)
    }
    return builder.toAnnotatedString()
}

/** Leaf-style mapping: unspecified colour / false flag ⇒ leave that property inherited. */
private fun HighlightStyle.toSpanStyle(): SpanStyle = SpanStyle(
    color = argb?.let(::Color) ?: Color.Unspecified,
    fontWeight = if (bold) FontWeight.Bold else null,
    fontStyle = if (italic) FontStyle.Italic else null,
    background = backgroundArgb?.let(::Color) ?: Color.Unspecified,
)
