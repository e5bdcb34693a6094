package com.welterex.neo.platform.facade.intellij.workspace

/** A workspace action: its text and what runs when it is performed. */
class WorkspaceActionContribution(
    val text: () -> String,
    val onPerform: () -> Unit,
)
