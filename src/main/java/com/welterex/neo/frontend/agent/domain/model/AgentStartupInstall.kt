package com.welterex.neo.frontend.agent.domain.model

/**
 * Install of the managed agent at startup, a separate decision from [AgentUpdateOffer].
 */
data object AgentStartupInstall
