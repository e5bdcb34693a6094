/*
 * Turns backend details into pretty-printed JSON through one shared Gson instance, configured once
 * when the object initializes. The runtime overload reads the configuration ids, the projected
 * chat's runtime state, the permission mode and the catalog model id from a ChatRuntime. It packs
 * them with the caller's display name and instance state into a BackendInfoDto, which the DTO
 * overload then serializes.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.plugin.engine.core.ModelSelection
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Serializes a [BackendInfoDto] to pretty-printed JSON.
 *
 * Nulls are written out and HTML characters are not escaped.
 */
object BackendInfoSerializer {
    /**
     * Built once and reused for every call; because nulls are serialized, a null model is still
     * written out rather than dropped from the output.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .serializeNulls()
        .disableHtmlEscaping()
        .create()

    internal fun serialize(info: BackendInfoDto): String = gson.toJson(info)

    /**
     * Convenience overload: builds the DTO from a runtime, the resolved
     * display name, and the connection state, then serializes it.
     */
    fun serialize(
        runtime: ChatRuntime,
        displayName: String,
        instanceState: String,
    ): String =
        serialize(
            BackendInfoDto(
                id = runtime.configuration.backendId,
                displayName = displayName,
                instanceState = instanceState,
                remoteSessionId = runtime.configuration.backendSessionId.value,
                chatId = runtime.configuration.chatId.value,
                runtimeState = runtime.chat.projection.value.chat.runtime.toString(),
                permissionMode = runtime.permissionMode.value?.name.orEmpty(),
                // Only a catalog selection carries a current model id.
                currentModelId = (runtime.chat.projection.value.chat.modelSelection as? ModelSelection.Catalog)?.currentId?.value,
            ),
        )
}
