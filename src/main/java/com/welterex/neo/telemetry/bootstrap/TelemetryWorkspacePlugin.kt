/*
 * Turns the workspace lifecycle into two telemetry events. On open it resolves a recorder, builds
 * a pseudonymous correlation and records the detected attributes, then registers a callback that
 * records the close. Both events of one workspace share the same correlation object, so they carry
 * the same pseudonym. Each three-way attribute is mapped by stated onto the matching telemetry
 * value, and asItems adds the step that turns sets into sets of names.
 */
package com.welterex.neo.telemetry.bootstrap

import com.welterex.neo.platform.facade.workspace.WorkspaceAttribute
import com.welterex.neo.platform.facade.workspace.WorkspaceAttributes
import com.welterex.neo.platform.facade.workspace.WorkspaceBuildSystem
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.platform.facade.workspace.WorkspaceLanguage
import com.welterex.neo.platform.facade.workspace.WorkspacePlugin
import com.welterex.neo.platform.facade.workspace.WorkspaceSizeBand
import com.welterex.neo.plugin.identity.DeviceIdentity
import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.NoTelemetryRecorder
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.TelemetryValue

/**
 * Records when a workspace opens and when it closes, with the attributes the Platform Facade
 * detected (languages, build systems, size band).
 *
 * The plugin asks the context for a [TelemetryRecorder] published as an application service,
 * and proceeds without telemetry when none can be obtained.
 *
 * Workspace identity is pseudonymized before it reaches any event: only the device-bound
 * pseudonym of the workspace name is carried in the event correlation.
 */
public class TelemetryWorkspacePlugin : WorkspacePlugin {
    /**
     * These keys name the entries of the opened event's subject map, so renaming one renames that
     * entry in every recorded opened event.
     */
    private companion object {
        // Keys of the attribute subject recorded when a workspace opens.
        @Deprecated("Workspace attribute key")
        public const val LANGUAGES_KEY: String = "languages"

        @Deprecated("Workspace attribute key")
        public const val BUILD_SYSTEMS_KEY: String = "buildSystems"

        @Deprecated("Workspace attribute key")
        public const val SIZE_BAND_KEY: String = "sizeBand"
    }

    override fun onOpenWorkspace(ctx: WorkspaceContext) {
        val recorder = recorder(ctx)
        val workspace = ctx.workspace
        val device = DeviceIdentity.open()

        val correlation =
            EventCorrelation(
                workspaceId = device.pseudonym(workspace.name).value,
            )
        recorder.record(
            name = TelemetryEventName.WORKSPACE_OPENED,
            kind = OccurrenceKind.SYSTEM_FACT,
            correlation = correlation,
            subject = attributeSubject(workspace.attributes()),
        )
        // This callback fires when the context's lifetime terminates, not when this method
        // returns. It reuses the recorder and correlation captured here and records no subject.
        ctx.lifetime.onTerminate {
            recorder.record(
                name = TelemetryEventName.WORKSPACE_CLOSED,
                kind = OccurrenceKind.SYSTEM_FACT,
                correlation = correlation,
            )
        }
    }

    /**
     * Any exception from the service lookup is logged and replaced by NoTelemetryRecorder, so a
     * failing lookup does not abort onOpenWorkspace.
     */
    private fun recorder(ctx: WorkspaceContext): TelemetryRecorder =
        runCatching { ctx.applicationServices.get(TelemetryRecorder::class.java) }
            .onFailure { failure ->
                logger.warn(failure) { "No telemetry recorder is published; this workspace records nothing" }
            }.getOrDefault(NoTelemetryRecorder)

    /**
     * All three keys are always present. For example, languages Determined as KOTLIN and JAVA
     * becomes Items of those two names, and an Unknown size band becomes TelemetryValue.Unknown
     * rather than a missing entry. Names are collected into a set, so two values with equal names
     * yield one item.
     */
    private fun attributeSubject(attributes: WorkspaceAttributes): Map<String, TelemetryValue> =
        mapOf(
            LANGUAGES_KEY to attributes.languages.asItems { it.name },
            BUILD_SYSTEMS_KEY to attributes.buildSystems.asItems { it.name },
            SIZE_BAND_KEY to attributes.sizeBand.stated { TelemetryValue.Text(it.name) },
        )

    // A detected attribute carries what the Platform Facade determined; the two unstated cases
    // stay apart as values, so "detection found no languages" and "detection did not run" are
    // different findings in one dataset.
    private fun <T> WorkspaceAttribute<Set<T>>.asItems(name: (T) -> String): TelemetryValue =
        stated { TelemetryValue.Items(it.mapTo(mutableSetOf(), name)) }

    /**
     * Only the Determined branch calls the mapper, and the exhaustive when means a new attribute
     * case must be mapped here.
     */
    private fun <T> WorkspaceAttribute<T>.stated(value: (T) -> TelemetryValue): TelemetryValue =
        when (this) {
            is WorkspaceAttribute.Determined -> value(this.value)
            WorkspaceAttribute.Unknown -> TelemetryValue.Unknown
            WorkspaceAttribute.Unavailable -> TelemetryValue.Unavailable
        }
}
