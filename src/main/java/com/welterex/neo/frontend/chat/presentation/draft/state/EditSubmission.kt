package com.welterex.neo.frontend.chat.presentation.draft.state

import com.welterex.neo.plugin.engine.api.model.Prompt

/** An edit to submit: its [key] plus the [prompt]. */
data class EditSubmission(val key: EditKey, val prompt: Prompt)
