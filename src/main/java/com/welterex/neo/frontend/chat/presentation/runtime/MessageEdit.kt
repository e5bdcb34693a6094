/*
 * Shared lookup and guard helpers for the edit lane. Keys and draft edits resolve to a loaded user
 * message by id. Edit availability combines runtime readiness with whether an edit is already
 * being submitted.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.presentation.draft.state.DraftEdit
import com.welterex.neo.frontend.chat.presentation.draft.state.EditKey
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.RuntimeState

/**
 * Resolves the user message this key names among [elements], or `null` when it isn't loaded.
 */
fun EditKey.target(elements: List<ChatElement>): ChatElement.UserMessage? =
    userMessage(elements, messageKey)

fun DraftEdit.target(elements: List<ChatElement>): ChatElement.UserMessage? =
    key.target(elements)

/**
 * A null edit passes, as does one not submitting; only a `Ready` runtime allows editing.
 */
fun editAvailable(runtime: RuntimeState, edit: DraftEdit?): Boolean =
    runtime == RuntimeState.Ready && edit?.submitting != true

/**
 * Returns the first user message whose id equals `key`, skipping every other element type.
 */
internal fun userMessage(
    elements: List<ChatElement>,
    key: String
): ChatElement.UserMessage? = elements
    .firstNotNullOfOrNull { element ->
        (element as? ChatElement.UserMessage)?.takeIf { message -> message.id == key }
    }
