package com.welterex.neo.frontend.catalog.domain.model

import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.EngineJournal
import java.nio.file.Path

/**
 * Holds the journal and metadata for a cataloged chat.
 */
class CatalogedChat internal constructor(
    val chatId: ChatId,
    val backendId: String,
    val sessionId: BackendSessionId,
    val cwd: Path,
    val journal: EngineJournal,
)
