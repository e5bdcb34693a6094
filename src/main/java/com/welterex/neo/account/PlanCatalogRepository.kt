package com.welterex.neo.account

import kotlinx.coroutines.flow.StateFlow

/**
 * The device's access to the server plan catalog.
 */
interface PlanCatalogRepository {

    /** Where loading the plan catalog currently stands. */
    val status: StateFlow<PlanCatalogStatus>

    /** Fetches the plan catalog again. */
    fun reload()
}
