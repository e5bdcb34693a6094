/*
 * Each result variant holds the values shown to the user and builds its label once, at
 * construction, from a string-resource id and ordered arguments. Failed instead takes a finished
 * label from the caller, so any message can be shown.
 */
package com.welterex.neo.frontend.agent.presentation.state

import com.welterex.neo.agent.maintenance.operation.AgentOperationKind
import com.welterex.neo.ui.foundation.text.UiText

/** User-visible outcome of an agent operation. */
sealed interface AgentActionResult {
    val label: UiText

    data class Updated(
        val before: String,
        val after: String,
    ) : AgentActionResult {
        /**
         * Declared in the body, so it is not part of equals or hashCode, but copy rebuilds it from
         * the new before and after.
         */
        override val label: UiText = UiText.Resource(
            key = "agents.result.updated",
            args = listOf(before, after),
        )
    }

    data class AlreadyCurrent(
        val version: String,
    ) : AgentActionResult {
        override val label: UiText = UiText.Resource(
            key = "agents.result.alreadyCurrent",
            args = listOf(version),
        )
    }

    data class Ready(
        val version: String,
    ) : AgentActionResult {
        override val label: UiText = UiText.Resource(
            key = "agents.result.ready",
            args = listOf(version),
        )
    }

    data class Cancelled(
        val operation: AgentOperationKind,
    ) : AgentActionResult {
        override val label: UiText = UiText.Resource(
            key = when (operation) {
                AgentOperationKind.INSTALL -> "agents.result.installCancelled"
                AgentOperationKind.UPDATE -> "agents.result.updateCancelled"
            },
        )
    }

    data class Failed(
        override val label: UiText,
    ) : AgentActionResult
}
