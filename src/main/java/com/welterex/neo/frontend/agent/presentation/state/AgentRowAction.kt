package com.welterex.neo.frontend.agent.presentation.state

/**
 * The actions an agent row can start.
 */
enum class AgentRowAction { INSTALL, CONFIGURE, UPDATE, CANCEL }
