/*
 * Sorts each elicitation field into one closed case: a choice, the custom-answer slot, an
 * unrendered field, or a malformed one with its reason.
 */
package com.welterex.neo.plugin.backend.acp.elicitation

import com.welterex.neo.plugin.engine.api.host.ElicitationCustomAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationField

sealed interface Field {
    data class Choice(val field: ElicitationField) : Field

    // A field the runtime marked (via its own `_meta`) as its custom-answer slot.
    // `questionId` is the id read from that mark; `answer` carries the custom answer.
    data class CustomAnswer(val questionId: String, val answer: ElicitationCustomAnswer) : Field

    data object Unrendered : Field

    /**
     * Keeps only a text reason, not the field itself.
     */
    data class Malformed(val reason: String) : Field
}
