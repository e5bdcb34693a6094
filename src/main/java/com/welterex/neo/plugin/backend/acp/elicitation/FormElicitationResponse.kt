/*
 * Turns the host's answer to an ElicitationRequest back into an ACP elicitation response. An
 * accepted answer is rebuilt by walking the request's fields, not the picks, so a pick whose id
 * names no field is never sent. Declined and Cancelled map to responses that carry no content.
 */
package com.welterex.neo.plugin.backend.acp.elicitation

import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.host.ElicitationRequest
import com.welterex.neo.plugin.engine.api.host.ElicitationSelection
import com.agentclientprotocol.sdk.spec.AcpSchema

fun ElicitationAnswer.toElicitationResponse(request: ElicitationRequest): AcpSchema.CreateElicitationResponse =
    when (this) {
        is ElicitationAnswer.Accepted ->
            AcpSchema.CreateElicitationResponse.accept(
                request.fields
                    .mapNotNull { field ->
                        when (val pick = picks[field.id]) {
                            is ElicitationPick.Single -> field.id to pick.value
                            is ElicitationPick.Multiple -> field.id to pick.values
                            // A free-text answer is written under the companion's id, not the
                            // choice being answered; without a companion it is dropped.
                            is ElicitationPick.Custom -> field.customAnswer?.let { it.id to pick.text }
                            // Multi-selects stay key-present when answered empty; single-selects omit
                            // the key rather than inventing a blank value.
                            null -> if (field.selection == ElicitationSelection.MULTIPLE) field.id to emptyList<String>() else null
                        }
                    }.toMap(),
            )

        // Any picks are irrelevant here, since declining sends no content.
        ElicitationAnswer.Declined -> AcpSchema.CreateElicitationResponse.decline()

        ElicitationAnswer.Cancelled -> AcpSchema.CreateElicitationResponse.cancel()
    }
