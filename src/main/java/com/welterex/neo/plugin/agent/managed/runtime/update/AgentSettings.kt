/*
 * Holds a parsed settings value naming the update channel, which may be null.
 */
package com.welterex.neo.plugin.agent.managed.runtime.update

internal class AgentSettings(val updateChannel: String?)
