/*
 * Three origins that AgentCatalog.originOf assigns to an agent id.
 */
package com.welterex.neo.agent.maintenance.core

enum class AgentOrigin { MANAGED, VENDOR, CUSTOM }
