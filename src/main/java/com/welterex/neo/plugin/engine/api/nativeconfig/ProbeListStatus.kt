/*
 * The five outcomes a probed endpoint's models listing can report.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * Outcome of listing models at a probed endpoint.
 */
enum class ProbeListStatus {
    Ok,

    Unauthorized,

    Unsupported,

    Unreachable,

    Other,
}
