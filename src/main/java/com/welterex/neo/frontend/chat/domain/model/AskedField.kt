/*
 * Wraps one elicitation question with views derived from its definition: whether it is
 * multi-select, whether it accepts free text, its option values and a default pick. All of these
 * are recomputed from the definition on each access.
 */
package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.host.ElicitationField
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.host.ElicitationSelection

/** A question being asked: its [key] and its [definition]. */
data class AskedField(
    val key: ElicitationFieldKey,
    val definition: ElicitationField,
) {
    /** Whether the question collects several values at once. */
    val multiSelect: Boolean
        get() = definition.selection == ElicitationSelection.MULTIPLE

    /** Whether the user can type a custom text answer. */
    val acceptsText: Boolean
        get() = definition.customAnswer != null

    /** The values of the question's options. */
    val optionValues: List<String>
        get() = definition.options.map { it.value }

    /** The pick built from the question's default values, if any. */
    val defaultPick: ElicitationPick?
        get() {
            // An empty default list becomes null, so the result is null rather than an empty pick,
            // and pickOf never receives an empty list here.
            val defaults = definition.defaultValues.ifEmpty { null }
            return defaults?.let(this::pickOf)
        }

    /** Normalises raw [values] to the pick this question collects (multi vs single). */
    fun pickOf(values: List<String>): ElicitationPick =
        if (multiSelect) {
            ElicitationPick.Multiple(values)
        } else {
            // A single-select question keeps only the first value, so ["a", "b"] gives
            // Single("a"). Callers must pass at least one value, because first() throws on an
            // empty list.
            ElicitationPick.Single(values.first())
        }
}

/** Every field of every pending request, as asked questions in request then field order. */
fun Map<String, PendingElicitation>.askedFields(): List<AskedField> =
    values.flatMap { pending ->
        pending.request.fields.map { field -> AskedField(ElicitationFieldKey(pending.requestId, field.id), field) }
    }
