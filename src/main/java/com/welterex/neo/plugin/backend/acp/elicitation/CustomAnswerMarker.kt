package com.welterex.neo.plugin.backend.acp.elicitation

import com.welterex.neo.plugin.backend.facade.CustomAnswerMetaPort
import com.agentclientprotocol.sdk.spec.AcpSchema

// Finds the question id that marks this field as the runtime's custom-answer slot.
// The mark sits in the field's `_meta`, read via `meta()`; `marker` resolves it.
// A null marker yields null.
fun AcpSchema.StringPropertySchema.customAnswerQuestionId(marker: CustomAnswerMetaPort?): String? =
    // acp-core 0.14.0 keeps no `_meta` on a property schema, so no field carries the mark.
    marker?.questionId(null)
