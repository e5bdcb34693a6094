package com.welterex.neo.frontend.chat.application.usecase.preference

import com.welterex.neo.failure.Failure

/** Outcome of asking the agent to apply a model id for the engine that is current at the time. */
sealed interface ModelApplication {
    /** The agent reports the requested model as its current id. */
    data object Confirmed : ModelApplication

    /** The agent refused the request, either by rejecting the change or by keeping a different model. */
    data class Rejected(val failure: Failure) : ModelApplication

    /** The engine that received the request ended before it ever confirmed or rejected the change. */
    data object SessionEnded : ModelApplication
}
