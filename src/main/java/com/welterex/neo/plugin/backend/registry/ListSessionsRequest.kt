/*
 * Immutable value pairing a deduplicated set of paths with an integer limit that defaults to 10.
 */
package com.welterex.neo.plugin.backend.registry

import java.nio.file.Path

data class ListSessionsRequest(
    val cwds: Set<Path>,
    val limit: Int = 10,
)
