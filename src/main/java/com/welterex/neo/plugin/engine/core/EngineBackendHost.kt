package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.backend.EngineHost

/**
 * The Engine-side [EngineHost].
 */
class EngineBackendHost : EngineHost
