package com.welterex.neo.plugin.engine.api.nativeconfig

/** The effect a [NativeConfigService.apply] call reached. */
enum class ApplicationState {

    /** Applied to the live runtime immediately. */
    Applied,

    /** Staged; takes effect on the next turn. */
    NextTurn,

    /** Persisted but awaiting a reconnect (e.g. an MCP server that is not connected). */
    Pending,

    /** The runtime does not expose this control; the overlay is the effective
     *  state and reapplies on spawn. */
    Deferred,
}
