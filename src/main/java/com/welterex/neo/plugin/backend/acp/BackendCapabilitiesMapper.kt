/*
 * Converts an initialize response into Neo's capability set, plus config domains read from the
 * response's meta through the optional NativeConfigPort. Without a port the domains are empty.
 * Without agentCapabilities only the domains are kept.
 */
package com.welterex.neo.plugin.backend.acp

import com.welterex.neo.plugin.backend.facade.NativeConfigPort
import com.welterex.neo.plugin.backend.registry.BackendCapabilities
import com.welterex.neo.plugin.backend.registry.BackendCapability
import com.agentclientprotocol.sdk.spec.AcpSchema

/**
 * Projects the protocol's [AcpSchema.InitializeResponse] onto Neo's [BackendCapabilities].
 *
 * The advertised config domains are read through the optional [NativeConfigPort]. A backend
 * advertising no [AcpSchema.InitializeResponse.agentCapabilities] maps to an empty capability set
 * rather than throwing.
 */
fun AcpSchema.InitializeResponse.toBackendCapabilities(
    nativeConfig: NativeConfigPort? = null,
): BackendCapabilities {
    // Domains are read before the early return, so they survive even when agentCapabilities is
    // absent.
    val domains = nativeConfig?.advertisedDomains(meta()).orEmpty()
    val advertised = agentCapabilities() ?: return BackendCapabilities(emptySet(), domains)
    val session = advertised.sessionCapabilities()
    val capabilities = buildSet {
        // loadSession needs an explicit true, but list, resume and delete count as supported
        // whenever their objects are present, whatever those objects contain.
        if (advertised.loadSession() == true) add(BackendCapability.SessionLoad)
        if (session?.list() != null) add(BackendCapability.SessionList)
        if (session?.resume() != null) add(BackendCapability.SessionResume)
        if (session?.delete() != null) add(BackendCapability.SessionDelete)
        // Image and embedded-context prompts also need an explicit true; a missing
        // promptCapabilities adds neither.
        if (advertised.promptCapabilities()?.image() == true) add(BackendCapability.PromptImage)
        if (advertised.promptCapabilities()?.embeddedContext() == true) {
            add(BackendCapability.PromptEmbeddedContext)
        }
    }
    return BackendCapabilities(supported = capabilities, nativeConfig = domains)
}
