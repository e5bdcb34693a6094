/*
 * Carries the reason a pointer is rejected; managedAgentPresence reports detail as Unreadable.
 */
package com.welterex.neo.plugin.agent.managed.runtime

internal class InvalidPointer(val detail: String) : RuntimeException(detail)
