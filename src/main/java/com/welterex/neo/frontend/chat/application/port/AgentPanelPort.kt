package com.welterex.neo.frontend.chat.application.port

/** The launch and manage side of the agent panel. */
interface AgentPanelPort {
    /**
     * Launches the backend into chat.
     *
     * @return whether a launch target was found for [backendId].
     */
    fun setUp(backendId: String): Boolean

    /** Opens backend configuration. */
    fun openBackendConfig()

    /** Repaints the panel. */
    fun refresh()
}
