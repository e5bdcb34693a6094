package com.welterex.neo.account

import com.welterex.neo.failure.Failure

/**
 * Where the server plan catalog stands.
 */
sealed interface PlanCatalogStatus {

    /** The catalog is not available yet. */
    data object Loading : PlanCatalogStatus

    /** @property catalog the fetched catalog */
    data class Loaded(val catalog: PlanCatalog) : PlanCatalogStatus

    /** The fetch failed with [failure]. */
    data class Failed(val failure: Failure) : PlanCatalogStatus
}
