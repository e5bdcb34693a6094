/*
 * Reads the managed agent's running flag out of turn metadata.
 */
package com.welterex.neo.plugin.backend.facade.managed

import com.welterex.neo.plugin.backend.facade.AgentTurnMetaPort

/**
 * Reads the `_meta.piAcp.running` flag that the managed-mode agent attaches to turn metadata.
 */
object ManagedAgentTurnMeta : AgentTurnMetaPort {
    /**
     * Returns null, not false, when meta is null, piAcp is not a map, or running is not a Boolean.
     * This keeps an absent flag distinct from false.
     */
    override fun turnRunning(meta: Map<String, Any?>?): Boolean? =
        (meta?.get(META_KEY) as? Map<*, *>)?.get(RUNNING_KEY) as? Boolean

    private const val META_KEY = "piAcp"
    private const val RUNNING_KEY = "running"
}
