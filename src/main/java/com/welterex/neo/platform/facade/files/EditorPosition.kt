package com.welterex.neo.platform.facade.files

/** A line and column position in an editor. */
public data class EditorPosition(val line: Int, val column: Int)
