package com.welterex.neo.account

/**
 * A plan a user may subscribe to, as the server's catalog describes it.
 *
 * @param id the server's identity for the plan
 * @param billingId the billing product for this plan, or null when
 *   it has none
 * @param title the plan name as the catalog words it
 * @param highlighted whether the card renders with the highlighted
 *   treatment
 * @param banner an optional banner drawn atop the card
 * @param badges small labels shown with the plan, in display order
 * @param price the plan's price
 * @param trial the free-trial variant, or null when the plan has none
 * @param purchase how the card's buy affordance draws, or null when
 *   the plan has none
 * @param features the feature flags the plan grants
 * @param facts the benefit facts the card lists as text rows
 */
data class Plan(
    val id: PlanId,
    val billingId: PlanId?,
    val title: String,
    val highlighted: Boolean = false,
    val banner: PlanBanner? = null,
    val badges: List<String> = emptyList(),
    val price: PlanPrice,
    val trial: PlanTrial? = null,
    val purchase: PlanPurchase?,
    val features: Set<FeatureId> = emptySet(),
    val facts: List<String> = emptyList(),
)
