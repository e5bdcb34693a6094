package com.welterex.neo.frontend.chat.presentation.draft.state

/** Identifies the message being edited. */
@JvmInline
value class EditKey(val messageKey: String)
