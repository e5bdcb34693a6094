/*
 * Uses the stored collapsed paths for a blank query, otherwise the search-time set.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import java.nio.file.Path

internal suspend fun effectiveCollapsed(query: String, stored: Set<Path>, searching: Set<Path>): Set<Path> =
    if (query.isBlank()) stored else searching
