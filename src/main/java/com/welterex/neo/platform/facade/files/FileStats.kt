package com.welterex.neo.platform.facade.files

/** Length and line count of a document. */
public data class FileStats(
    val length: Int,
    val lineCount: Int,
)
