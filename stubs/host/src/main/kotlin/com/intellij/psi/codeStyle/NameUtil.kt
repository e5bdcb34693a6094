// Stand-in for the IDE platform's name matcher: a pattern matches a name when its letters occur in the name in
// order (ignoring case; a leading * lets the match start anywhere); matches at the start, at word starts
// and in runs score higher.
package com.intellij.psi.codeStyle

class MinusculeMatcher internal constructor(pattern: String) {
    private val anywhere = pattern.startsWith("*")
    private val letters = pattern.trimStart('*').lowercase()

    fun matches(name: String): Boolean = positions(name) != null

    fun matchingDegree(name: String): Int {
        val positions = positions(name) ?: return Int.MIN_VALUE
        var degree = 0
        positions.forEachIndexed { index, position ->
            if (position == 0) degree += 100
            if (position > 0 && (name[position].isUpperCase() || !name[position - 1].isLetterOrDigit())) degree += 20
            if (index > 0 && positions[index - 1] == position - 1) degree += 10
        }
        return degree - name.length
    }

    private fun positions(name: String): IntArray? {
        val lower = name.lowercase()
        val result = IntArray(letters.length)
        var from = 0
        for ((index, letter) in letters.withIndex()) {
            val found = lower.indexOf(letter, from)
            if (found < 0 || (index == 0 && !anywhere && found != 0)) return null
            result[index] = found
            from = found + 1
        }
        return result
    }
}

object NameUtil {
    class MatcherBuilder internal constructor(private val pattern: String) {
        fun build(): MinusculeMatcher = MinusculeMatcher(pattern)
    }

    @JvmStatic
    fun buildMatcher(pattern: String): MatcherBuilder = MatcherBuilder(pattern)
}
