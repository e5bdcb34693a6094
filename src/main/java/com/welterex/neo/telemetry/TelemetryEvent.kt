/*
 * Builds a telemetry event and refuses, at construction, any event with blank identifiers or parts
 * that fail their own requireStated checks; the configuration check below walks each carried value
 * the same way.
 */
package com.welterex.neo.telemetry

/**
 * One event, fully assembled, ready for a sink to write.
 *
 * @property occurrenceId The identifier of this occurrence; never blank.
 * @property runId The run the occurrence belongs to; never blank.
 * @property accountUid The account the occurrence belongs to. An absent
 *   account identity is `null`, never blank.
 * @property context Where the occurrence stands.
 * @property outcome What became of the occurrence, when it became anything.
 */
data class TelemetryEvent(
    val name: TelemetryEventName,
    val occurrenceId: String,
    val occurredAtMillis: Long,
    val runId: String,
    val kind: OccurrenceKind,
    val context: TelemetryContext,
    val accountUid: String? = null,
    val correlation: EventCorrelation = EventCorrelation(),
    val subject: Map<String, TelemetryValue> = emptyMap(),
    val configuration: EventConfiguration = EventConfiguration.None,
    val outcome: EventOutcome? = null,
) {
    /**
     * The checks run in order, and the first failing require throws IllegalArgumentException, so
     * no invalid event is built.
     */
    init {
        require(occurrenceId.isNotBlank()) { "Occurrence identifier must not be blank" }
        require(runId.isNotBlank()) { "Run identifier must not be blank" }
        // A caller with no account must pass null rather than an empty uid.
        require(accountUid == null || accountUid.isNotBlank()) {
            "An absent account identity is null, not blank"
        }
        require(subject.keys.all { it.isNotBlank() }) { "A subject key must not be blank" }
        // An empty subject passes, having no values to check.
        subject.values.forEach { it.requireStated() }
        correlation.requireStated()
        configuration.requireStated()
        // A null outcome skips the check.
        outcome?.requireStated()
    }
}

/**
 * Checks that a configuration carrying values carries at least one, under
 * non-blank keys, each of them stated.
 */
fun EventConfiguration.requireStated() {
    when (this) {
        is EventConfiguration.Values -> {
            // An empty Values map throws, because None stands for that case.
            require(values.isNotEmpty()) { "Configuration that bears nothing is None" }
            require(values.keys.all { it.isNotBlank() }) { "A configuration key must not be blank" }
            values.values.forEach { it.requireStated() }
        }
        // None and Unavailable carry nothing, so they pass unchecked.
        EventConfiguration.None, EventConfiguration.Unavailable -> Unit
    }
}
