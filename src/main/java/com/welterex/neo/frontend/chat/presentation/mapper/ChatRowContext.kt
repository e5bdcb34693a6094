package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.application.port.ToolPathResolver
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.turnusage.TurnUsageState
import java.time.ZoneId

/**
 * Shared context for rebuilding chat rows.
 *
 * Groups the row-building collaborators so signatures stay short.
 */
data class ChatRowContext(
    val toolPathResolver: ToolPathResolver,
    val zoneId: ZoneId,
    val pendingPermissionIds: Set<String>,
    val engineState: RuntimeState?,
    /** Turn-usage table of the chat. */
    val turnUsage: TurnUsageState,
)
