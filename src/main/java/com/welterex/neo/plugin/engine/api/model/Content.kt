/*
 * Checks whether prompt segments hold anything worth sending.
 */
package com.welterex.neo.plugin.engine.api.model

/**
 * Returns true if this content list carries actual content worth sending to the engine.
 *
 * A message is "sendable" if it contains at least one mention, or its joined text
 * is not blank.
 */
internal fun List<PromptSegment>.carrySendableContent(): Boolean {
    // An empty list, or whitespace-only text without any mention, yields false.
    return any { it is PromptSegment.Mention } ||
        !joinToString("") { it.text }.isBlank()
}
