/*
 * Maps each tab of the Agent Context dialog to the NativeConfigDomain it shows, in MCP, rules,
 * skills order.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

/** The selected native-config domain (one of the [NativeConfigDomain] tabs). */
enum class AgentContextTab(val domain: NativeConfigDomain) {
    MCP(NativeConfigDomain.Mcp),
    RULES(NativeConfigDomain.Rules),
    SKILLS(NativeConfigDomain.Skills),
}
