/*
 * Combines session records so user-owned fields persist: merging a fresh record keeps the stored
 * alias and hidden flag, renaming changes only the alias, and aliases collects them per key.
 */
@file:JvmName("SessionRecordKt")

package com.welterex.neo.frontend.catalog.domain.model

/**
 * Merges this record onto the [previous] one. [cwd] and [title] prefer this
 * record and fall back to [previous]; the alias and hidden state come from
 * [previous] only; the later of both timestamps wins. Without a [previous]
 * record the alias is dropped.
 */
fun SessionRecord.mergedOnto(previous: SessionRecord?): SessionRecord {
    // Without a stored record, this record's own hidden flag is kept; only the alias is cleared.
    if (previous == null) return copy(alias = null)
    return SessionRecord(
        cwd = cwd ?: previous.cwd
        ,
        title = this.title
        ?: previous.title,
        alias = previous.alias,  // Only the previous record provides aliases
        updatedAtMillis = maxOf(this.updatedAtMillis, previous.updatedAtMillis),
        hidden = previous.hidden,  // Only the previous record provides hidden state
    )
}

/**
 * Applies or removes a user alias on the existing record. A blank title
 * clears the alias; applying it to nothing stores nothing (returns `null`).
 */
fun SessionRecord?.renamedTo(title: String): SessionRecord? {
    // Example: "  Work  " becomes "Work", while "   " becomes null.
    val trimmed = title.trim().ifEmpty { null }
    if (this == null && trimmed == null) return null
    // A missing record becomes a placeholder with timestamp 0, so a later merge's maxOf keeps the
    // other timestamp.
    return (this ?: SessionRecord(null, null, null, 0L)).copy(alias = trimmed)
}

/** Aliases of the records that have one. */
fun Map<HistoryEntryKey, SessionRecord>.aliases(): Map<HistoryEntryKey, String> =
    mapNotNull { (key, record) -> record.alias?.let { key to it } }.toMap()
