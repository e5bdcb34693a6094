package com.welterex.neo.plugin.backend.facade.inventory

import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem

/** Native configuration rows for one domain, with any problems reported for them. */
data class NativeConfigItems(
    val domain: NativeConfigDomain,
    val items: List<NativeConfigItem>,
    val problems: List<String>,
) : Inventory.Rows
