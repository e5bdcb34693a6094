/*
 * Registers a tool window through the workspace UI and records telemetry events for its
 * visibility, each tagged with the surface id and a device pseudonym computed from the workspace
 * name. A coroutine in the workspace lifetime scope collects visibility changes and writes the
 * latest value into a shared flag. The termination hook reads that flag to decide whether one last
 * close event is still owed.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.plugin.identity.DeviceIdentity
import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetryValue

import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.JComponent

import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch

/**
 * Attribute key under which the tool window id is attached to every surface event.
 */
internal const val SURFACE_KEY = "surface"

/**
 * A frontend contributes a real tool-window surface. Its open/close is reported here
 * by observing the reactive [toolWindowVisibility] of the tool window over the
 * workspace lifetime: `dropWhile { !it }` waits out the initial hidden state, every
 * later visibility change is reported, and a still-shown surface reports its close
 * when the lifetime terminates.
 */
internal fun WorkspaceContext.contributeToolWindow(
    id: String,
    telemetry: TelemetryRecorder,
    actions: List<UiAction> = emptyList(),
    content: () -> JComponent,
) {
    ui.toolWindow(id, actions, content)
    reportSurfaceVisibility(id, telemetry)
}

private fun WorkspaceContext.reportSurfaceVisibility(id: String, telemetry: TelemetryRecorder) {
    val surface = mapOf(SURFACE_KEY to TelemetryValue.Text(id))
    // The correlation and the surface map are built once per contribution, so every event from
    // this window carries the same workspace id and attributes.
    val correlation = EventCorrelation(
        workspaceId = DeviceIdentity.open().pseudonym(workspace.name).value,
    )
    // Latest visibility reported by this contribution.
    val shown = AtomicBoolean(false)

    fun report(name: TelemetryEventName) {
        telemetry.record(name, OccurrenceKind.SYSTEM_FACT, correlation, surface)
    }

    lifetime.scope.launch {
        ui.toolWindowVisibility(id)
            .dropWhile { !it }
            .collect { visible ->
                shown.set(visible)
                // The flag is set before the event is recorded, so onTerminate sees the state that
                // was just reported; repeated values are not filtered here, so a repeated value
                // yields a repeated event.
                report(if (visible) TelemetryEventName.SURFACE_SHOWN else TelemetryEventName.SURFACE_HIDDEN)
            }
    }
    // A surface still shown when the lifetime ends reports its close once.
    lifetime.onTerminate {
        // If the last collected value was false, SURFACE_HIDDEN was already recorded and nothing
        // more is sent.
        if (shown.getAndSet(false)) {
            report(TelemetryEventName.SURFACE_HIDDEN)
        }
    }
}
