package com.welterex.neo.ui.foundation.text

/**
 * One match: how strongly it lands and where.
 */
data class TextMatch(
    val kind: TextMatchKind,
    val ranges: List<IntRange>,
)

/*
 * Decides whether and how a candidate string matches a query by trying each requested match kind
 * in enum order and returning the first that succeeds, along with the matched character ranges.
 * Both strings are case-folded one char for one char, so folded indices still address the original
 * candidate. Word-prefix matching runs a bit-parallel forward pass over the words, then rebuilds
 * ranges backwards. The list helpers keep only matching items, and matchByText also ranks them by
 * kind.
 */
// Case folding char by char: uppercase, then lowercase; keeps the string's length.
private fun String.folded(): String = buildString(length) {
    // Each char maps to exactly one char, so the result keeps the input's indices.
    for (c in this@folded) append(c.uppercaseChar().lowercaseChar())
}

/** The non-empty range of [length] characters starting at [start], as a list. */
private fun span(start: Int, length: Int): List<IntRange> =
    listOfNotNull((start until start + length).takeIf { !it.isEmpty() })

/** True where an upper-case letter follows a lower-case one (a camel-case hump). */
private fun String.isHumpAt(index: Int): Boolean = index in 1 until length &&
        this[index].isUpperCase() && this[index - 1].isLowerCase()

/** The words of [original]: runs of letters and digits, also split at camel-case humps. */
private fun wordBounds(original: String): List<IntRange> {
    val runs = mutableListOf<IntRange>()
    var start = -1
    // Runs to length inclusive: getOrNull gives null one past the end, which closes the last run.
    // For "fooBar-2" the runs are 0..2, 3..5 and 7..7.
    for (i in 0..original.length) {
        val c = original.getOrNull(i)
        val boundary = c == null || !c.isLetterOrDigit() || original.isHumpAt(i)
        if (start >= 0 && boundary) {
            runs += start until i
            start = -1
        }
        // A hump closes the run above and, being a letter, opens the next one here.
        if (start < 0 && c != null && c.isLetterOrDigit()) start = i
    }
    return runs
}

/** Longest pattern a word-prefix match supports: pattern positions are bits of a Long. */
const val MAX_WORD_PREFIX_LETTERS = 63

/** Calls [onPrefix] with each prefix length of [word] and the bit set of pattern
 positions, reachable in [reach], at which that prefix of [text] matches. */
private inline fun forEachPrefixStart(
    word: IntRange,
    text: String,
    positions: Map<Char, Long>,
    reach: Long,
    onPrefix: (Int, Long) -> Unit,
) {
    var starts = reach
    for (offset in 0 until minOf(word.last - word.first + 1, MAX_WORD_PREFIX_LETTERS)) {
        // Bit j survives when pattern letters j through j+offset equal the word's first offset+1
        // letters and j was reachable. A letter absent from the pattern gives 0 and ends the scan.
        starts = starts and ((positions[text[word.first + offset]] ?: 0L) ushr offset)
        if (starts == 0L) return
        onPrefix(offset + 1, starts)
    }
}

/** Covers [pattern] in order with prefixes of the words of [original], skipping
 words as needed; null when that is impossible or [pattern] is longer than
 [MAX_WORD_PREFIX_LETTERS]. */
private fun wordPrefixRanges(original: String, text: String, pattern: String): List<IntRange>? {
    if (pattern.length > MAX_WORD_PREFIX_LETTERS) return null
    val positions = HashMap<Char, Long>()
    pattern.forEachIndexed { i, c -> positions[c] = (positions[c] ?: 0L) or (1L shl i) }
    // Bit pattern.length set in reach means the whole pattern is covered.
    val done = 1L shl pattern.length

    val words = wordBounds(original)
    // Forward pass: bit i of reach means the first i pattern letters are covered
    // by the words so far; remember the reach before each word
    var reach = 1L
    val reachBefore = LongArray(words.size)
    var wordsTried = 0
    // Stops at the first word that completes coverage, and wordsTried counts the words actually
    // scanned.
    while (wordsTried < words.size && reach and done == 0L) {
        reachBefore[wordsTried] = reach
        // A prefix of length taken that starts at pattern position j covers the first j+taken
        // letters.
        forEachPrefixStart(words[wordsTried], text, positions, reach) { taken, starts -> reach = reach or (starts shl taken) }
        wordsTried++
    }
    if (reach and done == 0L) return null
    // Backward reconstruction: each word takes its longest prefix that ends the
    // remaining pattern and is reachable before it.
    val ranges = ArrayDeque<IntRange>()
    var remaining = pattern.length
    for (i in wordsTried - 1 downTo 0) {
        if (remaining == 0) break // leftover words are not covered
        var take = 0
        // Bit remaining-length means this prefix ends exactly at remaining and starts where
        // earlier words reach. For "FooBarBaz" with "fbaz", Baz takes 3, Bar takes none and Foo
        // takes 1, giving 0..0 and 6..8.
        forEachPrefixStart(words[i], text, positions, reachBefore[i]) { length, starts ->
            if (length <= remaining && (starts and (1L shl (remaining - length))) != 0L) take = length
        }
        // A word with no fitting prefix is skipped.
        if (take > 0) {
            ranges.addFirst(words[i].first until (words[i].first + take))
            remaining -= take
        }
    }
    return ranges
}

/** Greedy leftmost match of [pattern]'s letters in order, merging adjacent hits
 into ranges; null when [pattern] is not a subsequence of [text]. */
private fun subsequenceRanges(text: String, pattern: String): List<IntRange>? {
    val ranges = mutableListOf<IntRange>()
    var p = 0
    for (i in text.indices) {
        if (p < pattern.length && text[i] == pattern[p]) {
            p++
            val last = ranges.lastOrNull()
            // Adjacent hits extend one range, so "abxc" with "abc" gives 0..1 and 3..3.
            if (last != null && last.last == i - 1) ranges[ranges.lastIndex] = last.first..i
            else ranges += i..i
        }
    }
    // Null unless every pattern letter was found.
    return ranges.takeIf { p == pattern.length }
}

/** The kinds used by search surfaces: prefix, word-prefix and substring,
 without [TextMatchKind.Subsequence]. */
val SEARCH_MATCH_KINDS = setOf(TextMatchKind.Prefix, TextMatchKind.WordPrefixes,
    TextMatchKind.Substring)

/** Ladder search: how [candidate] matches [query], or null. */
fun textMatch(
    candidate: String,
    query: String,
    // Kinds are tried in their enum order; an explicit empty set matches nothing.
    kinds: Set<TextMatchKind> = TextMatchKind.entries.toSet(),
): TextMatch? {
    val text = candidate.folded()
    val pattern = query.folded()
    // Only letters and digits count here, so "foo bar" and "foo-bar" both search for "foobar".
    val initials = query.filter(Char::isLetterOrDigit).folded()
    for (kind in kinds.sorted()) {
        val ranges = when (kind) {
            TextMatchKind.Prefix ->
                span(0, pattern.length).takeIf { text.startsWith(pattern) }
            TextMatchKind.WordPrefixes ->
                if (initials.isEmpty()) null else wordPrefixRanges(candidate, text, initials)
            TextMatchKind.Substring ->
                indexOf(text, pattern)?.let { span(it, pattern.length) }
            TextMatchKind.Subsequence ->
                if (initials.isEmpty()) null else subsequenceRanges(text, initials)
        }
        if (ranges != null) return TextMatch(kind, ranges)
    }
    return null
}

/** [textMatch] with the query trimmed, limited to [SEARCH_MATCH_KINDS]. */
fun searchMatch(text: String, query: String): TextMatch? =
    textMatch(text, query.trim(), SEARCH_MATCH_KINDS)

/** Filter by search ladder, keeping list order. */
fun <T> List<T>.searchByText(query: String, key: (T) -> String): List<TextMatched<T>> =
    mapNotNull { item -> searchMatch(key(item), query)?.let { TextMatched(item, it) } }

/** Filter and rank a fixed list by ladder order. Ties keep list order
 (stable sort); pre-sort the list to make that the secondary order. */
fun <T> List<T>.matchByText(query: String, key: (T) -> String): List<TextMatched<T>> =
    mapNotNull { item -> textMatch(key(item), query)?.let { TextMatched(item, it) } }
        .sortedBy { it.match.kind }

/** Knuth–Morris–Pratt search: index of the first occurrence of [pattern] in [text], or null. */
private fun indexOf(text: String, pattern: String): Int? {
    if (pattern.isEmpty()) return 0
    // pi[q] is the longest proper prefix of pattern[0..q] that is also its suffix; for "abab" this
    // is 0, 0, 1, 2.
    val pi = IntArray(pattern.length)
    var k = 0
    for (q in 1 until pattern.length) {
        while (k > 0 && pattern[q] != pattern[k]) k = pi[k - 1]
        if (pattern[q] == pattern[k]) k++
        pi[q] = k
    }
    var m = 0
    for ((i, c) in text.withIndex()) {
        // On a mismatch the search falls back to the next shorter border, so text characters are
        // never rescanned.
        while (m > 0 && c != pattern[m]) m = pi[m - 1]
        if (c == pattern[m]) m++
        if (m == pattern.length) return i - pattern.length + 1
    }
    return null
}
