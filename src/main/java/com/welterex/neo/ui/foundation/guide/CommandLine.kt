package com.welterex.neo.ui.foundation.guide

/** One exact command, accompanied by the voice that should run it. */
data class CommandLine(
    val prompt: CommandPrompt,
    val text: String,
)
