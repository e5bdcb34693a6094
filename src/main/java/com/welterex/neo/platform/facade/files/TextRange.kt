package com.welterex.neo.platform.facade.files

/** A character range `[start, end)` in a document. */
public data class TextRange(val start: Int, val end: Int)
