package com.welterex.neo.plugin.engine.api.model

/** Identifier of an [AgentMode]. */
@JvmInline
public value class AgentModeId(public val value: String)
