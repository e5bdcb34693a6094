/*
 * Forwards the state flow of the inventory that inventoryOf picks from the runtime's current
 * session. If no such flow exists, it emits a single fallback state instead and finishes. Through
 * emitAll, the caller keeps receiving values until that session flow completes.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * 收集指定运行时会话里的清单状态流。
 *
 * 无会话时为 Loading，会话无对应清单或清单无状态时为 NotSupported。
 */
internal suspend fun FlowCollector<InventoryState>.emitInventoryState(
    runtime: ChatRuntime?,
    inventoryOf: (ManagedChatSession) -> ChatInventory?
) = emitAll(
    runtime?.managedSession
        ?.let { inventoryOf(it) }
        ?.state
        ?: flowOf(
            when (runtime?.managedSession) {
                // For example, a null runtime gives Loading, while a live session whose selector
                // returns null gives NotSupported.
                null -> InventoryState.Loading
                else -> InventoryState.NotSupported
            }
        )
)
