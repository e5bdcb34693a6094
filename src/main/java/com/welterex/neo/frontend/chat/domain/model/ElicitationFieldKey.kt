package com.welterex.neo.frontend.chat.domain.model

/** Key for one field of one elicitation request. */
data class ElicitationFieldKey(
    val requestId: String,
    val fieldId: String,
)
