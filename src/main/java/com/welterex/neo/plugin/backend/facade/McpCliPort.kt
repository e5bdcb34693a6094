/*
 * Single-method port through which callers obtain the current VendorMcpCli.
 */
package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.plugin.backend.facade.mcp.VendorMcpCli

/**
 * 极细能力端口：编排只经此取当前 vendor 的 CLI 操作面（[VendorMcpCli]）。
 */
fun interface McpCliPort {
    fun cli(): VendorMcpCli
}
