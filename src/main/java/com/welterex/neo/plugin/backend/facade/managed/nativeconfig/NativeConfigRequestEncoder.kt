package com.welterex.neo.plugin.backend.facade.managed.nativeconfig

import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

/** Wire form of a domain: its enum name in lower case. */
val NativeConfigDomain.wireName: String get() = name.lowercase()
