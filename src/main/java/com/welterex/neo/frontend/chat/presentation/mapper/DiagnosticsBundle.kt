package com.welterex.neo.frontend.chat.presentation.mapper

import java.io.Writer
import java.nio.file.Path

/**
 * What to put in a diagnostics archive; null parts are omitted.
 * [writeJournal] streams straight to the zip entry instead of buffering
 * the full journal export in memory.
 */
data class DiagnosticsBundle(
    val chatJson: String?,
    val backendJson: String?,
    val writeJournal: ((Writer) -> Unit)?,
    val logFile: Path?,
)
