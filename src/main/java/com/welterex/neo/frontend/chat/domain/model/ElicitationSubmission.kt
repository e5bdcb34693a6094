package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.host.ElicitationPick

/** Elicitation answers together with the picks made for them. */
data class ElicitationSubmission(
    val answers: ElicitationAnswers,
    val picks: Map<String, Map<String, ElicitationPick>> = emptyMap(),
)
