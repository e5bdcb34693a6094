/*
 * Records control telemetry. Both interacted and offered go through one private record step, which
 * resolves a correlation, builds a value map from the control and optional mention kinds, and
 * hands both to the recorder. The chat resolver runs only at record time and only when no
 * chatOpening is given, so it sees the state current at that moment.
 */
package com.welterex.neo.frontend.telemetry

import com.welterex.neo.frontend.chat.infrastructure.ChatCorrelation
import com.welterex.neo.frontend.chat.infrastructure.correlation
import com.welterex.neo.telemetry.EventConfiguration
import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetryValue

/**
 * Records the control-interaction events against one control-keyed shape.
 *
 * [chat] resolves the correlation when no [chatOpening] is given; a caller that already holds
 * a created Chat passes [chatOpening] instead and no resolver is consulted.
 */
class ControlTelemetry(
    private val recorder: TelemetryRecorder,
    private val chat: () -> ChatCorrelation?,
    private val configuration: () -> EventConfiguration,
) {
    /** Records [TelemetryEventName.CONTROL_INTERACTED] with the given [kind]. */
    fun interacted(
        control: String,
        kind: OccurrenceKind,
        chatOpening: String? = null,
        mentionKinds: Set<String>? = null,
    ) = record(TelemetryEventName.CONTROL_INTERACTED, control, kind, chatOpening, mentionKinds)

    /**
     * Records [TelemetryEventName.CONTROL_OFFERED] — the control was offered to the user. This is
     * recorded as a SYSTEM_FACT.
     */
    fun offered(
        control: String,
        chatOpening: String? = null,
    ) = record(TelemetryEventName.CONTROL_OFFERED, control, OccurrenceKind.SYSTEM_FACT, chatOpening, null)

    private fun record(
        name: TelemetryEventName,
        control: String,
        kind: OccurrenceKind,
        chatOpening: String?,
        mentionKinds: Set<String>?,
    ) {
        // An explicit chatOpening wins and the chat resolver is never called; otherwise the
        // resolver's result, possibly null, is turned into a correlation by correlation().
        val correlation =
            if (chatOpening != null) EventCorrelation(chatOpening) else chat().correlation()
        val values =
            buildMap<String, TelemetryValue> {
                put("control", TelemetryValue.Text(control))
                // A null set leaves the key out entirely, while an empty set is still recorded as
                // an empty Items value; offered always passes null, so its events carry only the
                // control.
                if (mentionKinds != null) put("mentionKinds", TelemetryValue.Items(mentionKinds))
            }
        // Configuration is passed as the supplier itself, not a resolved value, so when it is
        // evaluated is up to the recorder.
        recorder.record(name, kind, correlation, values, configuration)
    }

    private companion object {
        const val CONTROL_KEY = "control"
        const val MENTION_KINDS_KEY = "mentionKinds"
    }
}
