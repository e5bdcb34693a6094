/*
 * Wraps a Long counter that can only begin at INITIAL and move forward through next(), because the
 * constructor is private.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlin.jvm.JvmInline

/**
 * Monotonic counter used as a key for the composer's editor state; a new
 * generation yields a key distinct from every earlier one.
 */
@JvmInline
value class EditorGeneration private constructor(val value: Long) {
    /**
     * The next generation — plain +1.
     */
    fun next(): EditorGeneration = EditorGeneration(value + 1L)

    /**
     * INITIAL holds 0, so the first next() yields 1 and the second yields 2.
     */
    companion object {
        /**
         * Initial generation.
         */
        val INITIAL: EditorGeneration = EditorGeneration(0L)
    }
}
