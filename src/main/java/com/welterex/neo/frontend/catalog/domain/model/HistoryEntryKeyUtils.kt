/*
 * Derives a HistoryEntry's key; JvmName sets the Java facade class name.
 */
@file:JvmName("HistoryEntryKeyKt")

package com.welterex.neo.frontend.catalog.domain.model

val HistoryEntry.entryKey: HistoryEntryKey get() = HistoryEntryKey(backendId, sessionId)
