@file:JvmName("BackendPortsKt")

package com.welterex.neo.plugin.backend.facade

// 声明式装配：在块内 register 各端口，结束时构建端口集。
fun backendPorts(block: BackendPortsBuilder.() -> Unit): BackendPorts = BackendPortsBuilder().apply(block).build()
