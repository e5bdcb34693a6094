/*
 * Tests case-insensitive text matching. textMatch tries prefix, then word prefixes, then
 * substring, then subsequence, and returns the first kind found with inclusive character ranges.
 * searchMatch and the list helpers build on it. matchHighlighted turns ranges into background
 * spans, and compactCount formats counts.
 */
package com.welterex.neo.ui.foundation.text

import com.welterex.neo.ui.foundation.theme.NeoColors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TextMatchTest {
    @Test
    fun `the ladder picks the strongest kind and its ranges`() {
        assertEquals(TextMatch(TextMatchKind.Prefix, listOf(0..2)), textMatch("FooBarBaz", "FOO"))
        // "f" takes the first letter of Foo and "baz" the prefix of Baz, which skips Bar.
        assertEquals(TextMatch(TextMatchKind.WordPrefixes, listOf(0..0, 6..8)), textMatch("FooBarBaz", "fbaz"))
        assertEquals(TextMatch(TextMatchKind.Substring, listOf(2..4)), textMatch("FooBarBaz", "oBa"))
        // Subsequence needs the letters in order, so "zf" finds nothing.
        assertEquals(TextMatch(TextMatchKind.Subsequence, listOf(0..0, 8..8)), textMatch("FooBarBaz", "fz"))
        assertNull(textMatch("FooBarBaz", "zf"))
    }

    @Test
    fun `word prefixes ignore separators in the query and split camel humps and punctuation`() {
        // The space in the query is dropped, and the hyphen starts a new word at index 4.
        assertEquals(TextMatch(TextMatchKind.WordPrefixes, listOf(0..2, 4..5)), textMatch("foo-bar", "foo ba"))
        // The capital A at index 4 starts a hump, so "oa" matches the first letter of each word.
        assertEquals(TextMatch(TextMatchKind.WordPrefixes, listOf(0..0, 4..4)), textMatch("openAI", "oa"))
        // Longer than a Long's bits: word prefixes give up, the substring still matches.
        val long = "a".repeat(MAX_WORD_PREFIX_LETTERS + 1)
        assertEquals(TextMatchKind.Prefix, textMatch(long, long)?.kind)
    }

    @Test
    fun `search trims the query and leaves subsequences out`() {
        // The query is trimmed to "oba" before matching.
        assertEquals(TextMatch(TextMatchKind.Substring, listOf(2..4)), searchMatch("FooBarBaz", "  oba "))
        assertNull(searchMatch("FooBarBaz", "fz"))
        // An empty set of allowed kinds leaves nothing to match.
        assertNull(textMatch("FooBarBaz", "foo", emptySet()))
    }

    @Test
    fun `lists are filtered by search in order and ranked by kind when matched`() {
        val items = listOf("xbar", "barn", "b-a-r", "baz")
        // Filtering keeps input order and drops "baz".
        assertEquals(listOf("xbar", "barn", "b-a-r"), items.searchByText("bar") { it }.map { it.item })
        // Ranking puts the prefix match first, then word prefixes, then the substring.
        assertEquals(listOf("barn", "b-a-r", "xbar"), items.matchByText("bar") { it }.map { it.item })
    }

    @Test
    fun `highlighting covers each inclusive range`() {
        val text = matchHighlighted("FooBarBaz", TextMatch(TextMatchKind.WordPrefixes, listOf(0..0, 6..8)))
        assertEquals("FooBarBaz", text.text)
        // Inclusive ranges become end-exclusive spans: 0..0 gives 0 to 1, and 6..8 gives 6 to 9.
        assertEquals(listOf(0 to 1, 6 to 9), text.spanStyles.map { it.start to it.end })
        assertEquals(setOf(NeoColors.matchHighlight), text.spanStyles.map { it.item.background }.toSet())
    }

    @Test
    fun `whole-unit counts under a thousand print as they are`() {
        assertEquals("40", compactCount(40, CountRounding.WholeUnits))
        // A thousand is shortened to "1k".
        assertEquals("1k", compactCount(1_000, CountRounding.WholeUnits))
    }
}
