/*
 * Pairs a decoded request with its session id when supported; otherwise carries only a reason
 * string.
 */
package com.welterex.neo.plugin.backend.acp.elicitation

import com.welterex.neo.plugin.engine.api.host.ElicitationRequest
import com.welterex.neo.plugin.backend.facade.CustomAnswerMetaPort
import com.welterex.neo.plugin.engine.api.host.ElicitationCustomAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationField
import com.welterex.neo.plugin.engine.api.host.ElicitationOption
import com.welterex.neo.plugin.engine.api.host.ElicitationSelection
import com.welterex.neo.plugin.engine.api.model.ToolCallId
import com.agentclientprotocol.sdk.spec.AcpSchema

// Result of decoding one ACP elicitation request. Sealed so callers `when`
// exhaustively (no silent fall-through).
sealed interface FormElicitation {
    data class Supported(
        val sessionId: String,
        val request: ElicitationRequest,
    ) : FormElicitation

    /**
     * No session id is kept on this path.
     */
    data class Unsupported(val reason: String) : FormElicitation
}

/*
 * Translates an ACP `elicitation/create` form request into the engine's ElicitationRequest, or
 * into an Unsupported result that carries a reason. Each schema property is first classified as a
 * Field: a choice, a custom-answer companion, malformed, or unrendered. The request is then
 * checked as a whole. Surviving choices have companions attached and their required flag set from
 * the schema. Choice construction keeps only defaults that match an offered option, and a
 * single-select keeps at most one default.
 */
/**
 * Project an `elicitation/create` wire request onto [ElicitationRequest].
 *
 * A request the schema subset cannot express is answered `unsupported` with a reason saying *why*.
 */
fun AcpSchema.CreateElicitationRequest.toFormElicitation(
    customAnswerMarker: CustomAnswerMetaPort?,
): FormElicitation {
    // The preconditions run in a fixed order: sessionId, then mode, then schema. Only the first
    // failure's reason is reported.
    val sessionId = sessionId() ?: return FormElicitation.Unsupported("missing sessionId")
    if (mode() != "form") {
        return FormElicitation.Unsupported("mode '${mode()}' is not advertised")
    }
    val schema = requestedSchema() ?: return FormElicitation.Unsupported("form without requestedSchema")

    // Pairs keep each property's key and follow the map's iteration order, so the checks below
    // report the first offending key in that order.
    val fields =
        schema
            .properties()
            .orEmpty()
            .map { (key, property) -> key to property.toField(key, customAnswerMarker) }

    // A malformed field, or a required field that is not a choice, cannot be answered, so the
    // request is refused whole rather than half-displayed.
    fields.firstNotNullOfOrNull { (key, field) ->
        when (field) {
            is Field.Malformed -> "field '$key' ${field.reason}"
            else -> null
        }
    }?.let { return FormElicitation.Unsupported(it) }

    // Names in `required` that match no property are never looked up, so they have no effect.
    val required = schema.required().orEmpty().toSet()
    fields
        .firstOrNull { (key, field) -> field !is Field.Choice && key in required }
        ?.let { (key, _) -> return FormElicitation.Unsupported("required field '$key' is not a choice") }

    // A free-text companion attaches to the field named by its question id. When several
    // companions name the same field, none of them is attached.
    val customAnswers =
        fields
            .mapNotNull { (it.second as? Field.CustomAnswer)?.let { custom -> custom.questionId to custom } }
            .groupBy({ (questionId, _) -> questionId }, { (_, custom) -> custom.answer })
            .mapValues { (_, answers) -> answers.singleOrNull() }

    // Optional Unrendered properties and every companion fall out here. For example, properties
    // `a` (enum) and `b` (companion naming `a`) with required `[a]` yield one field `a` that
    // carries b's custom answer with required=true. A companion naming no choice is discarded.
    val choices =
        fields
            .mapNotNull { (it.second as? Field.Choice)?.field }
            .map { choice -> customAnswers[choice.id]?.let { choice.copy(customAnswer = it) } ?: choice }
            .map { it.copy(required = it.id in required) }

    // For example, a form whose only properties are optional free-text strings ends up here.
    if (choices.isEmpty()) return FormElicitation.Unsupported("no choice field")

    return FormElicitation.Supported(
        sessionId = sessionId,
        request =
            ElicitationRequest(
                message = message(),
                fields = choices,
                toolCallId = toolCallId()?.let { ToolCallId(it) },
            ),
    )
}

/**
 * A string property marked as a custom answer becomes a [Field.CustomAnswer]; other string
 * properties and multi-selects are read as choices. Any other property kind is [Field.Unrendered].
 */
private fun AcpSchema.ElicitationPropertySchema.toField(
    key: String,
    customAnswerMarker: CustomAnswerMetaPort?,
): Field =
    when (this) {
        is AcpSchema.StringPropertySchema,
        -> {
            // The custom-answer marker is checked before the property is read as a choice.
            val questionId = customAnswerQuestionId(customAnswerMarker)
            // A non-null question id makes the property a companion even when it also declares
            // `oneOf` or `enum` options.
            if (questionId != null) {
                Field.CustomAnswer(questionId, ElicitationCustomAnswer(key, title(), description()))
            } else {
                singleSelect(key)
            }
        }

        is AcpSchema.MultiSelectPropertySchema -> {
            multiSelect(key)
        }

        else -> {
            Field.Unrendered
        }
    }

// `oneOf` is read first and `enum` is the fallback.
private fun AcpSchema.StringPropertySchema.singleSelect(key: String): Field {
    // If neither list is present, the property is a plain text input. It is dropped when optional
    // and refuses the request when required.
    val options =
        oneOf()?.titledOptions()
            ?: enumValues()?.plainOptions()
            ?: return Field.Unrendered

    // A single default value becomes a zero- or one-element list.
    return choice(key, title(), description(), options, ElicitationSelection.SINGLE, listOfNotNull(defaultValue()))
}

/**
 * An unrecognised items shape is Malformed rather than Unrendered, so it refuses the request even
 * when the field is optional.
 */
private fun AcpSchema.MultiSelectPropertySchema.multiSelect(key: String): Field {
    val options =
        when (val items = items()) {
            is AcpSchema.TitledMultiSelectItems -> items.anyOf().titledOptions()
            is AcpSchema.UntitledMultiSelectItems -> items.enumValues().plainOptions()
            else -> return Field.Malformed("has no known items")
        }

    return choice(key, title(), description(), options, ElicitationSelection.MULTIPLE, defaultValues().orEmpty())
}

private fun choice(
    key: String,
    title: String?,
    description: String?,
    options: List<ElicitationOption>,
    selection: ElicitationSelection,
    defaults: List<String>,
): Field {
    // An empty option list, e.g. `enum: []`, is treated like a field with no options at all.
    if (options.isEmpty()) return Field.Unrendered

    // Only defaults that are among the offered options are kept.
    val offered = options.mapTo(HashSet()) { it.value }
    // For example, options `x, y` with defaults `[y, z, y]` give `[y]`. A single-select with
    // defaults `[x, y]` would keep only `x`.
    val valid = defaults.filter { it in offered }.distinct()
    return Field.Choice(
        ElicitationField(
            id = key,
            title = title,
            description = description,
            options = options,
            selection = selection,
            defaultValues = if (selection == ElicitationSelection.SINGLE) valid.take(1) else valid,
        ),
    )
}

/**
 * The const value is what is sent back on answer, and the title is only displayed.
 */
private fun List<AcpSchema.EnumOption>.titledOptions(): List<ElicitationOption> =
    map { ElicitationOption(value = it.constValue(), label = it.title()) }

/**
 * Untitled options use the raw value as their label.
 */
private fun List<String>.plainOptions(): List<ElicitationOption> = map { ElicitationOption(value = it, label = it) }
