/*
 * Holds the inventory list as one of four cases, so consumers branch over loading, a shown list, a
 * failure or no support. Only Rows carries data. nativeItems narrows to Rows and then casts its
 * rows to NativeConfigItems, so any other case or row type yields an empty list.
 */
package com.welterex.neo.frontend.chat.domain.model.inventory

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.NativeConfigItems
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import kotlin.time.Instant

/**
 * The frontend's model of the installed capabilities (backend facade [Inventory]). [Rows] carries the
 * [Inventory.Rows] plus when it was last checked ([checkedAt]) and whether a recheck is in flight
 * ([checking]). [Unavailable] carries the failure reason ([Failure]). [NotSupported] and [Loading]
 * are states without a list.
 */
sealed interface InventoryState {
    data object Loading : InventoryState
    data class Rows(
        val rows: Inventory.Rows,
        val checkedAt: Instant,
        val checking: Boolean,
        /** The latest recheck failed while [rows] are still shown. */
        val lastCheckFailed: Boolean,
    ) : InventoryState

    /**
     * checking defaults to false, so a failure counts as settled unless a recheck is marked as in
     * flight.
     */
    data class Unavailable(val failure: Failure, val checking: Boolean = false) : InventoryState
    data object NotSupported : InventoryState

    /** The native config rows, when the current rows carry them; empty otherwise. */
    val nativeItems: List<NativeConfigItem> get() = ((this as? Rows)?.rows as? NativeConfigItems)?.items.orEmpty()
}
