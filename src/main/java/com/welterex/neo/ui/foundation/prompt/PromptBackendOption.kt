package com.welterex.neo.ui.foundation.prompt

/** One selectable prompt-input backend option.  [id] is stable for state/test tags; [label] is user-visible. */
public data class PromptBackendOption(
    val id: String,
    val label: String,
    val status: PromptBackendStatus,
)
