/*
 * Wires a ControlTelemetry to a chat runtime binding. The binding is taken as a supplier, so each
 * recorded event re-reads the active chat, the permission mode and the selected backend instead of
 * capturing them when the telemetry object is built.
 */
@file:JvmName("ControlTelemetryKt")

package com.welterex.neo.frontend.telemetry

import com.welterex.neo.frontend.chat.infrastructure.chatCorrelation
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.telemetry.EventConfiguration
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetryValue

/**
 * Builds a [ControlTelemetry] whose correlation and configuration are resolved from the live
 * binding lazily at record time.
 */
fun controlTelemetry(recorder: TelemetryRecorder, binding: () -> ChatRuntimeBinding): ControlTelemetry =
    ControlTelemetry(
        recorder = recorder,
        chat = { binding().active.value?.configuration?.chatCorrelation() },
        configuration = { controlConfiguration(binding()) },
    )

/**
 * The mode IN FORCE — the binding's view — plus the selected backend, if any.
 */
private fun controlConfiguration(binding: ChatRuntimeBinding): EventConfiguration =
    EventConfiguration.Values(
        buildMap {
            // The permission mode is always present and is written by its name.
            put(PERMISSION_MODE_KEY, TelemetryValue.Text(binding.permissionModeInForce().name))
            // The backend key appears only when a backend is selected; with none, the map holds
            // only the permission mode.
            binding.selectedBackendId.value?.let { put(BACKEND_KEY, TelemetryValue.Text(it)) }
        },
    )

private const val PERMISSION_MODE_KEY = "permissionMode"

private const val BACKEND_KEY = "backend"
