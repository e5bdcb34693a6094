package com.welterex.neo.plugin.agent.managed.runtime

// Raw structured installer error.
internal class EventError(val phase: String?, val message: String?)
