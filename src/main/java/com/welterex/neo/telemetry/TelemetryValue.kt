/*
 * Models one telemetry field as a sealed set of cases, keeping a value the model never stated
 * apart from one this harness could not collect at all. requireStated checks a value before use
 * and throws only for an item set holding a blank entry.
 */
package com.welterex.neo.telemetry

/**
 * A typed fact recorded with an event, as part of its subject or its
 * configuration: said, or honestly *not* said.
 */
sealed interface TelemetryValue {
    /** The model said it and we read it. */
    data class Text(val value: String) : TelemetryValue

    /** A count the model actually reported ("3 screenshots"). */
    data class Count(val value: Long) : TelemetryValue

    /** A yes/no we were actually given. */
    data class Flag(val value: Boolean) : TelemetryValue

    /** A set of things the model named, true together. */
    data class Items(val values: Set<String>) : TelemetryValue

    /** The model did not say; nobody can say yet. */
    data object Unknown : TelemetryValue

    /**
     * We could not have collected it in this harness at all. Distinct from
     * [Unknown].
     */
    data object Unavailable : TelemetryValue
}

/** Fails when an [TelemetryValue.Items] holds a blank entry; every other value passes. */
fun TelemetryValue.requireStated() {
    // Listing every case with no else branch makes a new subtype fail to compile here until it is
    // handled; require throws IllegalArgumentException, and an empty set passes.
    when (this) {
        is TelemetryValue.Items -> require(values.all { it.isNotBlank() }) { "An item must name something" }
        is TelemetryValue.Text,
        is TelemetryValue.Count,
        is TelemetryValue.Flag,
        TelemetryValue.Unknown,
        TelemetryValue.Unavailable -> Unit
    }
}
