/*
 * Builds the export text on the dispatcher: each call collects fresh system info, stamps it with
 * the caller's backend name and hands it with the title and elements to the serializer.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.chat.application.service.ChatExportSerializer
import com.welterex.neo.frontend.chat.application.service.SystemInfoDto
import com.welterex.neo.plugin.engine.core.ChatElement
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Serializes the in-memory chat view to a document.
 *
 * The serialization runs on [dispatcher], off the calling thread.
 */
class ExportChatUseCase(
    private val collectSystemInfo: () -> SystemInfoDto,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * @param title  the chat's title.
     * @param backendName the display name of the owning backend, put into
     *   the exported system info.
     */
    suspend operator fun invoke(
        title: String?,
        elements: List<ChatElement>,
        backendName: String,
    ): String = withContext(dispatcher) {
        // Compose the frontend system info with the backend's display name
        // the caller resolved.
        val system = collectSystemInfo().copy(backend = backendName)
        // A null title is passed through as is, and the serializer's string is returned to the
        // caller's context once withContext finishes.
        ChatExportSerializer.serialize(title, elements, system)
    }
}
