/*
 * Orders prerelease identifier lists pair by pair: all-digit identifiers compare as numbers and
 * sort before text, which compares lexically.
 */
package com.welterex.neo.plugin.agent.managed.runtime.update

internal fun comparePrerelease(left: List<String>, right: List<String>): Int {
    for ((l, r) in left.zip(right)) {
        val c = compareIdentifier(l, r)
        if (c != 0) return c
    }
    // When one list is a prefix of the other, the shorter ranks lower: [alpha] < [alpha, 1].
    return left.size.compareTo(right.size)
}

private fun compareIdentifier(left: String, right: String): Int {
    val leftNumber = left.takeIf { it.all { c -> c.isDigit() } }?.toLongOrNull()
    val rightNumber = right.takeIf { it.all { c -> c.isDigit() } }?.toLongOrNull()
    return when {
        leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
        // Digit strings too long for a Long compare as text.
        leftNumber != null -> -1
        rightNumber != null -> 1
        else -> left.compareTo(right)
    }
}
