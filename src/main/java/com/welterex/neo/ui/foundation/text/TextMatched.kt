/*
 * Pairs a list item with the match its key text produced.
 */
package com.welterex.neo.ui.foundation.text

data class TextMatched<T>(val item: T, val match: TextMatch)
