/*
 * Lets a prompt be edited as plain text by giving each mention a single private-use character that
 * can later be split back into segments. Two maps, kept in step, hold each direction of the
 * mapping. register fills both maps, encode writes the text, and segmentsOf cuts the text at
 * registered characters found by mentionsIn. Nothing is ever unregistered, so a character keeps
 * the same mention for the store's lifetime.
 */
package com.welterex.neo.frontend.chat.repository

import com.welterex.neo.plugin.engine.api.model.PromptSegment

/**
 * The reversible encoding of prompt [PromptSegment]s into plain text.
 *
 * Each [PromptSegment.Mention] occupies exactly one character, a unique private-use-area code point
 * assigned on first encoding and resolvable back to its segment by [segmentsOf]. Text around a
 * token is unrestricted and tokens may be adjacent. Once the code-point range is used up, a further
 * mention degrades to its visible text.
 */
class MentionStore {

    /**
     * Only register writes these maps, and it writes both together, so their sizes match and
     * mentions.size is the next free offset.
     */
    private val mentions = LinkedHashMap<Char, PromptSegment.Mention>()
    private val chars = LinkedHashMap<PromptSegment.Mention, Char>()

    /**
     * Emits [segments] as plain text: text verbatim, a resolvable mention as its single code point,
     * an overflow mention as its visible text. A given mention always maps to the same code point.
     */
    fun encode(segments: List<PromptSegment>): String = segments.joinToString("") { segment ->
        when (segment) {
            is PromptSegment.Text -> segment.text
            is PromptSegment.Mention -> register(segment)?.toString() ?: segment.text
        }
    }

    /**
     * Recovers the segments [text] is encoded as: every registered code point becomes its mention,
     * every other character a contiguous [PromptSegment.Text] run between them.
     */
    fun segmentsOf(text: CharSequence): List<PromptSegment> {
        val segments = ArrayList<PromptSegment>()
        var from = 0
        for ((index, mention) in mentionsIn(text)) {
            if (index > from) segments += PromptSegment.Text(text.subSequence(from, index).toString())
            segments += mention
            // For "ab", a mention character, then "c": index 2 emits Text("ab") and the mention,
            // and from becomes 3. The trailing "c" is then added after the loop.
            from = index + 1
        }
        if (from < text.length) segments += PromptSegment.Text(text.subSequence(from, text.length).toString())
        return segments
    }

    /** Every registered-mention code point in [text], keyed by index. */
    fun mentionsIn(text: CharSequence): Map<Int, PromptSegment.Mention> {
        if (mentions.isEmpty()) return emptyMap()
        return buildMap {
            for (index in text.indices) mentions[text[index]]?.let { put(index, it) }
        }
    }

    /** Whether [char] is a code point this store minted. */
    fun contains(char: Char): Boolean = char in mentions

    /** The code point for [mention], registering one if new; null once the private-use range is full. */
    private fun register(mention: PromptSegment.Mention): Char? {
        chars[mention]?.let { return it }
        // The n-th new mention gets FIRST_MENTION_CHAR + n. Past LAST_MENTION_CHAR nothing is
        // stored, and encode falls back to the mention's text.
        val char = FIRST_MENTION_CHAR + mentions.size
        if (char > LAST_MENTION_CHAR) return null
        mentions[char] = mention
        chars[mention] = char
        return char
    }
}
