/*
 * Turns a plan catalog into immutable card states, one per plan. map sorts highlighted plans
 * first, builds each card through card and then trims its facts to a compact count. card copies
 * the price fields, adds a Current badge for the matching plan and picks fact lines by agent kind.
 * MANAGED cards use the plan's banner and free-text facts. VENDOR cards get two yes/no lines, as
 * resource keys, from feature flags.
 */
package com.welterex.neo.frontend.account.presentation.mapper

import com.welterex.neo.account.AgentKind
import com.welterex.neo.account.FeatureId
import com.welterex.neo.account.Plan
import com.welterex.neo.account.PlanCatalog
import com.welterex.neo.account.selectable
import com.welterex.neo.frontend.account.presentation.state.PlanBadge
import com.welterex.neo.frontend.account.presentation.state.PlanCardUiState
import com.welterex.neo.frontend.account.presentation.state.PlanFactUiState
import com.welterex.neo.frontend.account.presentation.state.PlanPriceUiState
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

private const val MAX_COMPACT_FACTS = 3

object PlanCardMapper {

  fun map(catalog: PlanCatalog, current: Plan?, agentKind: AgentKind): ImmutableList<PlanCardUiState> {
    // Booleans sort with true before false, and the sort is stable, so catalog order holds within
    // each group.
    return catalog.plans
      .sortedByDescending { it.highlighted }
      .map { plan ->
        val card = card(plan, plan == current, agentKind)
        // Only map trims the facts, so card called directly keeps them all; a banner plus three
        // facts gives four lines, cut to the banner and the first two facts.
        card.copy(facts = card.facts.take(MAX_COMPACT_FACTS).toImmutableList())
      }
      .toImmutableList()
  }

  fun card(plan: Plan, isCurrent: Boolean, agentKind: AgentKind) = PlanCardUiState(
    id = plan.id,
    title = plan.title,
    price = PlanPriceUiState(
      amount = plan.price.display,
      period = plan.price.period,
      note = plan.price.note,
      regular = plan.price.regular,
    ),
    badges = (plan.badges.map(PlanBadge::Label) + listOfNotNull(PlanBadge.Current.takeIf { isCurrent })).toImmutableList(),
    facts = linesOf(plan, agentKind).toImmutableList(),
    accent = plan.highlighted,
    selectable = plan.selectable,
  )

  private fun linesOf(plan: Plan, agentKind: AgentKind): List<PlanFactUiState> = when (agentKind) {
    AgentKind.MANAGED -> listOfNotNull(
      plan.banner?.let { PlanFactUiState(UiText.Raw(listOfNotNull(it.title, it.subtitle).joinToString(" "))) }
    ) + plan.facts.map { PlanFactUiState(UiText.Raw(it)) }

    AgentKind.VENDOR -> listOf(
      line(plan.features.contains(FeatureId.CHAT_LOGS_OPT_OUT), "account.plan.fact.chatsNotTracked", "account.plan.fact.chatsTracked"),
      line(plan.features.contains(FeatureId.OFFLINE_MODE), "account.plan.fact.worksOffline", "account.plan.fact.noOffline"),
    )
  }

  /**
   * The included flag travels with the fact so both outcomes stay distinguishable.
   */
  private fun line(included: Boolean, yes: String, no: String) =
    PlanFactUiState(UiText.Resource(if (included) yes else no), included)
}
