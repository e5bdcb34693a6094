/*
 * Maps an account snapshot's catalog status to the plans screen status, one branch per catalog
 * state; loaded catalogs become cards marked against the snapshot's current plan.
 */
@file:JvmName("PlansUiStatusMapperKt")

package com.welterex.neo.frontend.account.presentation.mapper

import com.welterex.neo.account.AgentKind
import com.welterex.neo.account.PlanCatalogStatus
import com.welterex.neo.frontend.account.application.usecase.AccountSnapshot
import com.welterex.neo.frontend.account.presentation.state.PlansUiStatus
import com.welterex.neo.ui.foundation.text.UiText

val PLANS_UNAVAILABLE_MESSAGE: UiText.Resource = UiText.Resource("account.plans.failed")

fun plansUiStatus(snapshot: AccountSnapshot): PlansUiStatus = when (val catalog = snapshot.planCatalog) {
  PlanCatalogStatus.Loading -> PlansUiStatus.Loading
  is PlanCatalogStatus.Failed -> PlansUiStatus.Failed(PLANS_UNAVAILABLE_MESSAGE)
  is PlanCatalogStatus.Loaded -> PlansUiStatus.Loaded(
    PlanCardMapper.map(catalog.catalog, snapshot.currentPlan, AgentKind.MANAGED)
  )
}
