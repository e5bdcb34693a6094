@file:JvmName("ConfigChangeKt")

package com.welterex.neo.frontend.chat.domain.model.config

import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest

/** Key for removing one model of a provider. */
fun modelKey(providerId: String, modelId: String): String = "model:$providerId:$modelId"

/** Key for removing one configured entity. */
fun removeKey(id: String): String = "remove:$id"

/**
 * Maps the change onto the native-config protocol request. Requests target the project
 * layer, except MCP requests, which carry no layer.
 */
fun ConfigChange.toRequest(): NativeConfigRequest = when (this) {
    is ConfigChange.SetEnabled ->
        NativeConfigRequest.SetEnabled(domain, id, ConfigLayer.Project.takeIf { domain != NativeConfigDomain.Mcp }, enabled)
    is ConfigChange.Remove -> NativeConfigRequest.Remove(domain, id)
    is ConfigChange.RemoveModel -> NativeConfigRequest.RemoveModels(providerId, listOf(modelId))
}
