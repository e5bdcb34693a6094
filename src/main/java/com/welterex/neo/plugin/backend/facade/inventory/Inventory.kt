package com.welterex.neo.plugin.backend.facade.inventory

import com.welterex.neo.failure.Failure

/** Native-configuration payload for one table slot. */
sealed interface Inventory {
    /** Backend does not support this table slot. */
    data object NotSupported : Inventory

    /** Reading this table slot failed. */
    data class Unavailable(val failure: Failure) : Inventory

    /** Outcomes that carry rows. */
    sealed interface Rows : Inventory
}
