/*
 * Hand-codes the JSON for AcpFailures.Timeout and CliFailures.TimedOut, which
 * SealedTypeAdapterFactory consults before falling back to reflection. encode returns null for any
 * other value, and decode matches the class exactly, returning null otherwise. Budgets are stored
 * as ISO-8601 strings built from whole seconds plus nanoseconds. Any missing, non-string or
 * malformed field becomes a SchemaViolation failure.
 */
package com.welterex.neo.plugin.engine.serialization

import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.CliFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.SerializationFailures
import com.google.gson.JsonObject
import java.time.format.DateTimeParseException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Encodes and decodes timeout failures, storing their budgets as ISO-8601 durations. */
internal object TimeoutFailureMapper {

    private const val OPERATION_NAME = "operation"

    private const val BUDGET_NAME = "budget"

    private const val DETAIL_NAME = "detail"

    fun encode(value: Any): JsonObject? {
        val payload = JsonObject()
        // The type discriminator is not added here; the caller appends it to the returned object.
        return when (value) {
            is AcpFailures.Timeout -> payload.apply {
                addProperty(OPERATION_NAME, value.operation)
                addProperty(BUDGET_NAME, value.budget.toIso())
                addProperty(DETAIL_NAME, value.detail)
            }
            is CliFailures.TimedOut -> payload.apply {
                addProperty(BUDGET_NAME, value.budget.toIso())
                addProperty(DETAIL_NAME, value.detail)
            }
            else -> null
        }
    }

    /**
     * Exact class equality is used, so only these two concrete classes are decoded here.
     */
    fun decode(subtype: Class<*>, json: JsonObject): Any? = when (subtype) {
        AcpFailures.Timeout::class.java -> AcpFailures.Timeout(
            json.text(OPERATION_NAME),
            json.budget(),
            json.text(DETAIL_NAME),
        )
        CliFailures.TimedOut::class.java -> CliFailures.TimedOut(
            json.budget(),
            json.text(DETAIL_NAME),
        )
        else -> null
    }

    /** `java.time.Duration` cannot represent an infinite duration, so one fails before it can persist. */
    private fun Duration.toIso(): String {
        if (!isFinite()) throw violation("A timeout budget must be finite")
        // For example, 1.5 seconds gives 1 second and 500000000 nanoseconds,
        // which java.time.Duration prints as PT1.5S.
        return toComponents { seconds, nanoseconds -> java.time.Duration.ofSeconds(seconds, nanoseconds.toLong()) }.toString()
    }

    private fun JsonObject.budget(): Duration {
        val value = text(BUDGET_NAME)
        val duration = try {
            val parsed = java.time.Duration.parse(value)
            // Reverses toIso: PT1.5S parses to 1 second and 500000000 nanoseconds, which sum back
            // to 1.5 seconds.
            parsed.seconds.toDuration(DurationUnit.SECONDS) + parsed.nano.toDuration(DurationUnit.NANOSECONDS)
        } catch (e: DateTimeParseException) {
            throw violation("Timeout budget is not an ISO-8601 duration")
        }
        // Rechecked on read so a decoded budget obeys the same finiteness rule that encoding
        // enforces.
        if (!duration.isFinite()) throw violation("A timeout budget must be finite")
        return duration
    }

    private fun JsonObject.text(name: String): String {
        // An absent key, JSON null, object or array yields null here; numbers and booleans are
        // primitives but fail the string check below.
        val value = get(name)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        return value?.takeIf { it.isString }?.asString
            ?: throw violation("Timeout failure field '$name' must be a string")
    }

    private fun violation(detail: String): FailureException =
        FailureException(SerializationFailures.SchemaViolation(detail))
}
