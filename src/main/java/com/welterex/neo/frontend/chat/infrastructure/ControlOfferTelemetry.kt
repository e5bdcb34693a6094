/*
 * Reports chat controls to telemetry as offered whenever the condition that shows them becomes
 * true. One coroutine is launched in the given scope for each condition, and each runs until that
 * scope is cancelled. Every coroutine passes its boolean flow through reportOffersOf, which
 * reports on an initial true and on each false-to-true change.
 */
package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** Reports each conditional affordance once per period it becomes offered. */
internal fun reportControlOffers(
    scope: CoroutineScope,
    chatActive: Flow<Boolean>,
    exportingDiagnostics: Flow<Boolean>,
    pendingChanges: Flow<Boolean>,
    queueHeld: Flow<Boolean>,
    queuedMessages: Flow<Boolean>,
    telemetry: ControlTelemetry,
) {
    scope.launch {
        chatActive.reportOffersOf(telemetry, ChatAction.ExportActiveChat.control)
    }
    scope.launch {
        // combine emits only after both flows have produced a value. Active and exporting gives
        // false, so no report is made until exporting turns false.
        combine(chatActive, exportingDiagnostics) { active, exporting -> active && !exporting }
            .reportOffersOf(telemetry, ChatAction.ExportDebugInfo.control)
    }
    scope.launch {
        // A single transition reports both the accept and the revert control.
        pendingChanges.reportOffersOf(telemetry, ChatAction.AcceptAllChanges.control, ChatAction.RevertAllChanges.control)
    }
    scope.launch {
        queueHeld.reportOffersOf(telemetry, ChatAction.ContinueQueue.control)
    }
    scope.launch {
        // removeQueuedMessage is passed as a literal string rather than a ChatAction control.
        queuedMessages.reportOffersOf(telemetry, "removeQueuedMessage", ChatAction.ClearQueue.control)
    }
}

/** Reports every given control as offered each time this flow turns true. */
private suspend fun Flow<Boolean>.reportOffersOf(
    telemetry: ControlTelemetry,
    vararg controls: String,
) {
    // The sequence true, true, false, true reports twice, because repeated values are dropped
    // before the filter.
    distinctUntilChanged()
        .filter { it }
        .collect { controls.forEach(telemetry::offered) }
}
