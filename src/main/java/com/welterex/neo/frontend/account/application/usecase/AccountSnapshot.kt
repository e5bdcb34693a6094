package com.welterex.neo.frontend.account.application.usecase

import com.welterex.neo.account.AccountDetailsStatus
import com.welterex.neo.account.Plan
import com.welterex.neo.account.PlanCatalogStatus
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.frontend.account.domain.model.OfflineGuide

/** Foto do domínio Conta, projetada junto pelo caso de uso. */
data class AccountSnapshot(
    val session: SessionStatus,
    val details: AccountDetailsStatus,
    /** null quando não há gerenciador de token offline. */
    val offline: OfflineSnapshot?,
    val planCatalog: PlanCatalogStatus,
) {
    /** Plano atual, se o catálogo está carregado. */
    val currentPlan: Plan?
        get() = (planCatalog as? PlanCatalogStatus.Loaded)?.catalog?.currentPlan(session, details)

    /** Guia offline, se há dados de token offline. */
    val offlineGuide: OfflineGuide?
        get() = offline?.let { OfflineGuide.of(session, details, planCatalog) }
}
