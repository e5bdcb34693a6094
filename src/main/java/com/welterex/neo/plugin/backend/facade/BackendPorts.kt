/*
 * Wraps the capability-to-port map that a builder produces.
 */
package com.welterex.neo.plugin.backend.facade

// 一家 backend 的可选端口集：port 只经 get(capability) 拿；backend 经 backendPorts{} 装配。
class BackendPorts(
    private val ports: Map<BackendCapability<*>, Any>,
) {
    /**
     * The cast holds because register only stores a port of the key's own type T.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(capability: BackendCapability<T>): T? = ports[capability] as T?

    companion object {
        val Empty: BackendPorts = BackendPorts(emptyMap())
    }
}
