package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * The effect a [NativeConfigService.apply] call reached: applied now, next turn, pending, or deferred to the runtime.
 * @property sessionId the session the apply call targeted.
 * @property state the effect the apply call reached.
 * @property reason an optional human-readable note, else null.
 */
data class Application(
    val sessionId: String,
    val state: ApplicationState,
    val reason: String?,
)
