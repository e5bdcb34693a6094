/*
 * Checks the rules that TelemetryEvent enforces when it is built, and how InstallationKind is
 * derived from a version string. The event helper fills every field with a valid value and lets
 * each case change one, so a thrown IllegalArgumentException points to that single field. The
 * accepted case shows which empty or missing values remain allowed.
 */
package com.welterex.neo.telemetry

import com.welterex.neo.failure.FailureCategory
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows

class TelemetryEventRulesTest {
    /**
     * One fixed context is shared by every event the helper builds.
     */
    private val context = TelemetryContext("device", "IDE", "TI-1", "1", "Linux", "6", "amd64", "1.0", InstallationKind.RELEASE)

    private fun event(
        occurrenceId: String = "o",
        accountUid: String? = null,
        correlation: EventCorrelation = EventCorrelation(),
        subject: Map<String, TelemetryValue> = emptyMap(),
        configuration: EventConfiguration = EventConfiguration.None,
        outcome: EventOutcome? = null,
    ) = TelemetryEvent(
        TelemetryEventName.TURN_COMPLETED, occurrenceId, 1L, "run", OccurrenceKind.SYSTEM_FACT, context,
        accountUid, correlation, subject, configuration, outcome,
    )

    @Test
    fun `an event is refused when it states something blank or impossible`() {
        // Each entry is a builder lambda, not an event, so construction and its exception happen
        // inside assertThrows.
        val refused = listOf(
            { event(occurrenceId = " ") },
            { event(accountUid = "") },
            { event(correlation = EventCorrelation(toolCallId = "")) },
            { event(subject = mapOf(" " to TelemetryValue.Flag(true))) },
            { event(subject = mapOf("kinds" to TelemetryValue.Items(setOf("file", " ")))) },
            { event(configuration = EventConfiguration.Values(emptyMap())) },
            { event(configuration = EventConfiguration.Values(mapOf("a" to TelemetryValue.Items(setOf(""))))) },
            { event(outcome = EventOutcome.Cancelled((-1).milliseconds)) },
            { event(outcome = EventOutcome.Failed(FailureCategory.TOOL, " ")) },
            { event(outcome = EventOutcome.Succeeded(tokens = TokenUsage(outputTokens = -1))) },
        )
        // The index in the message names the case that failed to throw.
        refused.forEachIndexed { index, build -> assertThrows<IllegalArgumentException>("case $index") { build() } }

        // Empty sets, Unknown values, a null account, Unavailable configuration and zero durations
        // and token counts are all accepted, unlike the blank strings, the empty Values map and
        // the negative numbers refused above.
        assertDoesNotThrow {
            event(
                accountUid = null,
                subject = mapOf("kinds" to TelemetryValue.Items(emptySet()), "size" to TelemetryValue.Unknown),
                configuration = EventConfiguration.Unavailable,
                outcome = EventOutcome.Succeeded(0.milliseconds, TokenUsage(0, 0, 0)),
            )
        }
    }

    @Test
    fun `installation kind follows the version`() {
        // Traced: plain versions and versions with a dashed number are RELEASE, "-nightly-" gives
        // NIGHTLY, another suffix such as "-beta" gives DEVELOPMENT, and an empty string or
        // "UNKNOWN" gives UNKNOWN.
        val kinds = listOf("1.2.3", "1.2.3-4", "1.2-nightly-7", "1.2-beta", "", "UNKNOWN")
            .map(InstallationKind::forVersion)
        assertEquals(
            listOf(
                InstallationKind.RELEASE, InstallationKind.RELEASE, InstallationKind.NIGHTLY,
                InstallationKind.DEVELOPMENT, InstallationKind.UNKNOWN, InstallationKind.UNKNOWN,
            ),
            kinds,
        )
    }
}
