/*
 * Draws mention chips over text. Each mention key in the text holds one character. That character
 * gets a transparent style whose letter spacing widens it to the chip's width, so the text layout
 * leaves a gap of exactly that size. MentionText applies these styles and hands the styled string
 * to the caller's content lambda. It then stores the resulting TextLayoutResult, and MentionChips
 * places one chip at each reserved character's bounding box. withMentionLabels gives an
 * alternative plain form in which each marker becomes "@name".
 */
package com.welterex.neo.frontend.chat.presentation.component.mention

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import com.welterex.neo.ui.foundation.chip.MentionChip
import com.welterex.neo.ui.foundation.chip.MentionChipDefaults
import com.welterex.neo.ui.foundation.text.rawText
import kotlinx.collections.immutable.ImmutableMap
import kotlin.math.roundToInt

/** Reserves each mention char's chip box: a transparent glyph widened by letter spacing to the chip width. */
@Composable
fun rememberMentionReserve(
    style: TextStyle,
    maxWidth: Dp,
): (Char, PromptSegment.Mention, TextStyle) -> SpanStyle {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return remember(measurer, style, density, maxWidth) {
        // Cache keyed on the character and its effective style only; it is rebuilt whenever
        // measurer, style, density or maxWidth change.
        val sizes = mutableMapOf<Pair<Char, TextStyle>, SpanStyle>()
        val reserve: (Char, PromptSegment.Mention, TextStyle) -> SpanStyle = { ch, mention, glyphStyle ->
            sizes.getOrPut(ch to glyphStyle) {
                // The glyph is measured in its own merged style, but the label in the base style.
                // The spacing is the chip width minus the glyph width, converted to sp: a chip of
                // 80px and a glyph of 10px give 70px, which is 35sp at density 2 and font scale 1.
                val glyph = measurer.measure(ch.toString(), style = glyphStyle, maxLines = 1, density = density)
                val label = measurer.measure(mention.text, style, softWrap = false, maxLines = 1, density = density)
                val chipPx = with(density) { MentionChipDefaults.width(label.size.width.toDp(), maxWidth).toPx() }
                val scale = with(density) { (chipPx - glyph.size.width).toSp() }
                SpanStyle(color = Color.Transparent, letterSpacing = scale)
            }
        }
        reserve
    }
}

/** Adds the reserve style for every mention index that lies inside [text]. */
fun Map<Int, PromptSegment.Mention>.reserveEach(
    text: CharSequence,
    reserve: (Char, PromptSegment.Mention, TextStyle) -> SpanStyle,
    styleAt: (Int) -> TextStyle,
    addStyle: (SpanStyle, Int, Int) -> Unit,
) = forEach { (i, mention) ->
    if (i < text.length) addStyle(reserve(text[i], mention, styleAt(i)), i, i + 1)
}

/**
 * Returns the same instance when there are no mentions; otherwise copies the string and adds one
 * reserve span per mention character that lies inside the text.
 */
fun AnnotatedString.withMentionsReserved(
    mentions: Map<Int, PromptSegment.Mention>,
    style: TextStyle,
    reserve: (Char, PromptSegment.Mention, TextStyle) -> SpanStyle,
): AnnotatedString {
    if (mentions.isEmpty()) return this
    val builder = AnnotatedString.Builder(this)
    // Effective style at an index: every span covering it is merged over the base style in span
    // order. For example, bold on 0..5 and italic on 3..8 both apply at index 4.
    val styleAt = { i: Int -> spanStyles.filter { i in it.start until it.end }.fold(style) { acc, s -> acc.merge(s.item) } }
    mentions.reserveEach(this, reserve, styleAt, builder::addStyle)
    return builder.toAnnotatedString()
}

/** Replaces each mention marker with its "@name" label. */
fun AnnotatedString.withMentionLabels(mentions: Map<Int, PromptSegment.Mention>): AnnotatedString {
    if (mentions.isEmpty()) return this
    val builder = AnnotatedString.Builder()
    var cursor = 0
    // Sorted keys keep the cursor moving forward, and each key replaces exactly one character. For
    // a text of length 5 with a mention at 2, this appends 0..2, the label, then 3..5. Every key
    // must lie inside the text.
    mentions.keys.sorted().forEach { i ->
        builder.append(subSequence(cursor, i))
        builder.append(mentionLabel(mentions.getValue(i)))
        cursor = i + 1
    }
    builder.append(subSequence(cursor, length))
    return builder.toAnnotatedString()
}

/**
 * One test tag per mention index, used on each chip box.
 */
fun mentionChipTag(index: Int) = "mention-chip-$index"

fun mentionLabel(mention: PromptSegment.Mention) = buildString { append('@'); append(mention.text) }

/** Text with mention chips overlaid; styles reserve each chip's space, then [MentionChips] draws the chips. */
@Composable
fun MentionText(
    text: AnnotatedString,
    mentions: ImmutableMap<Int, PromptSegment.Mention>,
    style: TextStyle,
    chipStyle: TextStyle,
    onOpenMention: (MessageMention) -> Unit,
    modifier: Modifier = Modifier,
    maxWidth: Dp? = null,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    content: @Composable (AnnotatedString, (TextLayoutResult) -> Unit) -> Unit,
) = BoxWithConstraints(modifier) {
    // Holds the latest layout; chips read it lazily in their layout block, so a new layout
    // re-places them.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Without an explicit maxWidth, the box's own maximum width limits chip size.
    val reserve = rememberMentionReserve(style, maxWidth ?: this.maxWidth)
    val styled = remember(text, mentions, style, reserve) {
        if (mentions.isEmpty()) text else text.withMentionsReserved(mentions, style, reserve)
    }

    // content must report its layout through this callback; until it does, the chips take zero
    // size.
    content(styled) {
        textLayout = it
        onTextLayout(it)
    }
    if (mentions.isNotEmpty()) {
        MentionChips(
            layout = { textLayout },
            mentions = mentions,
            textStyle = chipStyle,
            onClick = { onOpenMention(it.mention) },
        )
    }
}

/** Chips positioned over the (reserved) mention spans. */
@Composable
fun MentionChips(
    layout: () -> TextLayoutResult?,
    mentions: ImmutableMap<Int, PromptSegment.Mention>,
    textStyle: TextStyle,
    onClick: (PromptSegment.Mention) -> Unit,
    modifier: Modifier = Modifier,
    selected: (Int) -> Boolean = { false },
) = Box(modifier) {
    mentions.forEach { (i, mention) ->
        Box(
            Modifier.atMentionBox(layout, i).testTag(mentionChipTag(i)),
            contentAlignment = Alignment.Center, propagateMinConstraints = true,
        ) {
            MentionChip(rawText(mention.text), textStyle, { onClick(mention) }, selected = selected(i))
        }
    }
}

/**
 * Ignores the incoming constraints and sizes the chip to the reserved character's box, clamped to
 * the text width. A box from -3.2 to 120.6 in a 100px layout gives left 0 and width 100. With no
 * layout yet, or an index past the text, the chip is 0×0.
 */
private fun Modifier.atMentionBox(textLayout: () -> TextLayoutResult?, index: Int) = layout { measurable, _ ->
    val layout = textLayout()
    if (layout == null || index >= layout.layoutInput.text.length) {
        layout(0, 0) {}
    } else {
        val box = layout.getBoundingBox(index)
        val left = box.left.roundToInt().coerceIn(0, layout.size.width)
        val width = (box.right.roundToInt().coerceAtMost(layout.size.width) - left).coerceAtLeast(0)
        val height = (box.bottom - box.top).roundToInt()
        // Fixed constraints, passed on through propagateMinConstraints, force the chip to fill the
        // box exactly.
        val placeable = measurable.measure(Constraints.fixed(width, height))
        layout(width, height) { placeable.place(left, box.top.roundToInt()) }
    }
}
