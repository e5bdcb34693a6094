/*
 * Offers only the three transport forms a user can author, with no Other entry.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

/** The simple dropdown form of [McpTransport]. Unknown wires → `Other` in the projection layer;
 *  here only the three authorable forms. */
enum class McpTransportKind {
    Stdio,
    Http,
    Sse,
}
