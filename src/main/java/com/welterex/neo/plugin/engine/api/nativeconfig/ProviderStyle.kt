package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * A native-config plugin's *provider style*, identified by a plain string.
 */
@JvmInline
value class ProviderStyle(val id: String)
