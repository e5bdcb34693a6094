/*
 * Mirrors the raw JSON fields, and each stays null when absent.
 */
package com.welterex.neo.plugin.agent.managed.runtime

internal class EventLine(val type: String?, val phase: String?, val status: String?, val error: EventError?)
