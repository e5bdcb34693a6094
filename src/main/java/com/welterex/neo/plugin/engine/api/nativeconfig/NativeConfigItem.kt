package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * One editable item in any domain: its origin, remove support, toggle support, the layers that
 * have turned it off, whether it is effective, and any validation problems.
 * [detail] carries the domain-specific facts.
 */
data class NativeConfigItem(
    val id: String,
    val name: String,
    val origin: ItemOrigin,
    /** Whether the item can be removed. */
    val removable: Boolean,
    /** Whether the item can be toggled on and off. */
    val toggleable: Boolean,
    /** Which layers have this item toggled off. Empty = on in all. */
    val disabledIn: Set<ConfigLayer>,
    /** Whether the item is in effect. */
    val effective: Boolean,
    /** Domain-specific detail. */
    val detail: NativeConfigItemDetail,
    /** Validation problems over this item. */
    val problems: List<String> = emptyList(),
)
