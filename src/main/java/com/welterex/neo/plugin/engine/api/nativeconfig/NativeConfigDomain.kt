/*
 * Fixed set of config domains, each with a matching NativeConfigItemDetail variant.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

/** The four engine-config domains. */
enum class NativeConfigDomain {
    Mcp,
    Rules,
    Skills,
    Providers,
}
