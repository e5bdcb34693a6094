package com.welterex.neo.frontend.catalog.repository.overlay

/**
 * Persisted form of the history overlay.
 */
internal data class HistoryOverlayDocument(
    val aliases: Map<String, Map<String, String>> = emptyMap(),
    val sessions: Map<String, Map<String, SessionDocument>> = emptyMap(),
    val collapsed: List<String> = emptyList(),
)
