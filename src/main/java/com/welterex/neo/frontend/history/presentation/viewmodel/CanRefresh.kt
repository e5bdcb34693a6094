/*
 * True if some connected backend isn't already refreshing; empty connected gives false.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

internal suspend fun canRefresh(connected: Set<String>, refreshing: Set<String>): Boolean =
    connected.any { it !in refreshing }
