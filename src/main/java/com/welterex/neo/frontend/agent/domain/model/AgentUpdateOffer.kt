package com.welterex.neo.frontend.agent.domain.model

/**
 * Offer to update the existing agent binary, a separate decision from [AgentStartupInstall].
 */
data object AgentUpdateOffer
