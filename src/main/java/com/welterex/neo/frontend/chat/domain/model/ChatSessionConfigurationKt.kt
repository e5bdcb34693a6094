@file:JvmName("ChatSessionConfigurationKt")

package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey

/**
 * The catalogue key this configured chat's history entry is recorded under.
 */
val ChatSessionConfiguration.historyEntryKey: HistoryEntryKey
    get() = HistoryEntryKey(backendId, backendSessionId)
