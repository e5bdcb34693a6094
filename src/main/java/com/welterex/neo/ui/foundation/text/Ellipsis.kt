package com.welterex.neo.ui.foundation.text

/**
 * The horizontal ellipsis `…` (U+2026), a single code point rather than
 * three dots `...`.
 */
const val ELLIPSIS: String = "\u2026"
