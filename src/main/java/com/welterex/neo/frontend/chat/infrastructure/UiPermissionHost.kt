/*
 * Gates guarded tool calls. In brave mode, requestPermission returns the request's allow decision
 * (or its deny decision when there is no allow) at once. Otherwise it publishes a
 * PendingPermission, keyed by tool call id, in the pending flow and suspends on a
 * CompletableDeferred held by that entry, then removes the entry. The mode is read once per
 * request, so selectMode only affects later requests. Telemetry for the offered, decided and
 * withdrawn events carries the chat correlation for the tool call id.
 */
package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.frontend.chat.domain.model.ChatPermissions
import com.welterex.neo.frontend.chat.domain.model.PendingPermission
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.plugin.engine.api.host.PermissionDecision
import com.welterex.neo.plugin.engine.api.host.PermissionRequest
import com.welterex.neo.plugin.engine.api.host.allowDecision
import com.welterex.neo.plugin.engine.api.host.denyDecision
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetryValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The host-side gate for guarded tool calls.
 *
 * This host exposes the pending request state the UI needs and, in [PermissionMode.BRAVE],
 * answers without waiting.
 */
class UiPermissionHost(
    private val chat: ChatCorrelation,
    private val telemetry: TelemetryRecorder,
    initialMode: PermissionMode = PermissionMode.ASK,
) : ChatPermissions {
    private val mutablePending = MutableStateFlow<Map<String, PendingPermission>>(emptyMap())
    private val mutableMode = MutableStateFlow(initialMode)

    override val pending: StateFlow<Map<String, PendingPermission>> = mutablePending.asStateFlow()
    override val mode: StateFlow<PermissionMode> = mutableMode.asStateFlow()

    override fun selectMode(mode: PermissionMode) {
        mutableMode.value = mode
    }

    override fun answer(toolCallId: String, optionId: String) {
        // An unknown id, or an id whose entry has already been removed, does nothing.
        mutablePending.value[toolCallId]?.answer(optionId)
    }

    override suspend fun requestPermission(request: PermissionRequest): PermissionDecision =
        if (mutableMode.value == PermissionMode.BRAVE) {
            (request.allowDecision() ?: request.denyDecision()).also {
                // Nothing is added to pending here, so the UI never sees the request; the decided
                // event carries the brave_mode resolver.
                recordResolvedBy(request.toolCallId.value, BRAVE_MODE_RESOLVER)
            }
        } else {
            val key = request.toolCallId.value
            val decision = CompletableDeferred<PermissionDecision>()
            val offered = PendingPermission(request, decision)
            // A second request with the same toolCallId replaces the earlier entry in the map.
            mutablePending.update { it + (key to offered) }
            record(key, TelemetryEventName.TOOL_CALL_PERMISSION_OFFERED, OccurrenceKind.SYSTEM_FACT)
            try {
                // If this await fails or the coroutine is cancelled, a withdrawn event is recorded
                // and the throwable is rethrown, so the user-action decided event is skipped.
                decision.await()
            } catch (throwable: Throwable) {
                recordWithdrawn(key)
                throw throwable
            } finally {
                // The identity check removes only this call's own entry, so a newer request that
                // reused the id keeps its entry.
                mutablePending.update { current ->
                    if (current[key] === offered) current - key else current
                }
            }.also {
                // This is reached only when await returns normally.
                record(key, TelemetryEventName.TOOL_CALL_PERMISSION_DECIDED, OccurrenceKind.USER_ACTION)
            }
        }

    private fun recordWithdrawn(toolCallId: String) {
        recordResolvedBy(toolCallId, WITHDRAWN_RESOLVER)
    }

    private fun recordResolvedBy(toolCallId: String, resolver: String) {
        record(
            toolCallId,
            TelemetryEventName.TOOL_CALL_PERMISSION_DECIDED,
            OccurrenceKind.SYSTEM_FACT,
            mapOf(RESOLVER_KEY to TelemetryValue.Text(resolver)),
        )
    }

    private fun record(
        toolCallId: String,
        name: TelemetryEventName,
        kind: OccurrenceKind,
        subject: Map<String, TelemetryValue> = emptyMap(),
    ) = telemetry.record(
        name = name,
        kind = kind,
        correlation = chat.correlation(toolCallId = toolCallId),
        subject = subject,
    )

    private companion object {
        const val RESOLVER_KEY = "resolver"
        const val WITHDRAWN_RESOLVER = "withdrawn"
        const val BRAVE_MODE_RESOLVER = "brave_mode"
    }
}
