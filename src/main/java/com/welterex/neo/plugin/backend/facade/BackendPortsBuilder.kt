/*
 * Collects ports per capability and snapshots them into BackendPorts.
 */
package com.welterex.neo.plugin.backend.facade

// 装配构建器：register 的 port: T 由 capability 参数化钉死，类型不符在编译期被拒。
class BackendPortsBuilder {
    private val ports = mutableMapOf<BackendCapability<*>, Any>()

    fun <T : Any> register(
        capability: BackendCapability<T>,
        port: T,
    ) {
        // A repeated capability overwrites the earlier port, so the last register wins.
        ports[capability] = port
    }

    fun build(): BackendPorts = BackendPorts(ports.toMap())
}
