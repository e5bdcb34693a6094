/*
 * Turns pending permission requests into the list the permission host renders, in the map's
 * iteration order. Each entry prefers the tool card already shown in the chat under the same tool
 * call id. When no such card exists, it builds one from the request, unless the request has
 * neither a title nor content. Options always get localized labels and glyphs chosen from their
 * kind. The agent's own option name is used only as a description, and only when it adds wording
 * beyond the kind's default name.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.application.port.ToolPathResolver
import com.welterex.neo.frontend.chat.domain.model.PendingPermission
import com.welterex.neo.frontend.chat.presentation.state.PermissionOptionGlyph
import com.welterex.neo.frontend.chat.presentation.state.PermissionOptionUiState
import com.welterex.neo.frontend.chat.presentation.state.PermissionRequestUiState
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState
import com.welterex.neo.plugin.engine.api.host.PermissionOption
import com.welterex.neo.plugin.engine.api.host.PermissionOptionKind
import com.welterex.neo.plugin.engine.api.host.PermissionRequest
import com.welterex.neo.ui.foundation.text.UiText

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * Maps the pending [PendingPermission] snapshots to the render state of the permission host: one
 * entry per open request carrying its title, tool card and options.
 */

/**
 * One [PermissionRequestUiState] per pending permission, in the iteration order of [pending]. A
 * tool card absent from [toolsById] is built from the request itself.
 */
fun permissionUiStates(
    pending: Map<String, PendingPermission>,
    toolsById: Map<String, ToolCallUiState>,
    resolver: ToolPathResolver,
): ImmutableList<PermissionRequestUiState> =
    pending.map { (toolCallId, request) ->
        PermissionRequestUiState(
            toolCallId = toolCallId,
            title = request.request.title.takeIf { it.isNotBlank() },
            tool = toolsById[toolCallId] ?: request.request.toCardlessTool(resolver),
            options = request.request.options.map { it.toOptionUiState() }.toImmutableList(),
        )
    }.toImmutableList()

/**
 * No tool card for a request with a blank title and no content; otherwise the card is built from
 * the request.
 */
private fun PermissionRequest.toCardlessTool(resolver: ToolPathResolver): ToolCallUiState? =
    if (title.isBlank() && content.isEmpty()) null else permissionToolUiState(this, resolver)

/**
 * The label is always the localized one for the option's kind. The agent's own option name is
 * shown as the description unless it is blank or just the kind's default name, in which case the
 * localized description stands in.
 */
private fun PermissionOption.toOptionUiState(): PermissionOptionUiState {
    // The comparison ignores case. For example, an ALLOW_ONCE option named "allow" is treated as
    // default wording and gets the localized description, while "Allow for this file" is shown
    // raw.
    val agentWording = name.takeIf { it.isNotBlank() && !it.equals(kind.agentDefaultName(), ignoreCase = true) }
    return PermissionOptionUiState(
        id = id,
        label = kind.label(),
        description = agentWording?.let { UiText.Raw(it) } ?: kind.description(),
        glyph = kind.glyph(),
    )
}

/** Default option names that carry no agent-specific wording. */
private fun PermissionOptionKind.agentDefaultName(): String = when (this) {
    // These are the names an agent sends when it has nothing specific to say; matching one
    // suppresses the raw description.
    PermissionOptionKind.ALLOW_ONCE -> "Allow"
    PermissionOptionKind.ALLOW_ALWAYS -> "Always allow"
    PermissionOptionKind.REJECT_ONCE -> "Reject"
    PermissionOptionKind.REJECT_ALWAYS -> "Always reject"
}

/**
 * Label and description keys share one suffix per kind, so adding a kind needs both resources
 * under `permission.option.<suffix>`.
 */
private fun PermissionOptionKind.label(): UiText = UiText.Resource("permission.option.${keySuffix()}.label")
private fun PermissionOptionKind.description(): UiText = UiText.Resource("permission.option.${keySuffix()}.description")

/**
 * The suffix is the camel-case form of the kind and must match the resource keys exactly.
 */
private fun PermissionOptionKind.keySuffix(): String = when (this) {
    PermissionOptionKind.ALLOW_ONCE -> "allowOnce"
    PermissionOptionKind.ALLOW_ALWAYS -> "allowAlways"
    PermissionOptionKind.REJECT_ONCE -> "rejectOnce"
    PermissionOptionKind.REJECT_ALWAYS -> "rejectAlways"
}

/**
 * Maps each kind to a glyph with the same name; the `when` covers every kind, so a new kind must
 * be added here to compile.
 */
private fun PermissionOptionKind.glyph(): PermissionOptionGlyph = when (this) {
    PermissionOptionKind.ALLOW_ONCE -> PermissionOptionGlyph.ALLOW_ONCE
    PermissionOptionKind.ALLOW_ALWAYS -> PermissionOptionGlyph.ALLOW_ALWAYS
    PermissionOptionKind.REJECT_ONCE -> PermissionOptionGlyph.REJECT_ONCE
    PermissionOptionKind.REJECT_ALWAYS -> PermissionOptionGlyph.REJECT_ALWAYS
}
