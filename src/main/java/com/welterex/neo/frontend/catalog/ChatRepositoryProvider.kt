/*
 * Holds the history repository, its overlay repository and the title provider built over them, so
 * callers receive all three together.
 */
package com.welterex.neo.frontend.catalog

import com.welterex.neo.frontend.catalog.application.service.ChatTitleProvider
import com.welterex.neo.frontend.catalog.repository.AcpHistoryRepository
import com.welterex.neo.frontend.catalog.repository.HistoryOverlayRepository

class ChatRepositoryProvider(
    val repository: AcpHistoryRepository,
    val overlays: HistoryOverlayRepository,
    val titles: ChatTitleProvider,
)
