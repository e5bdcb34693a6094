/*
 * Converts one deserialized backend plan row into a domain Plan. Missing id, name or price fails
 * the conversion. Absent optional values fall back to false, empty lists or null. The purchase
 * kind is derived from the row's purchase, id and billing id.
 */
package com.welterex.neo.account.core.plans

import com.welterex.neo.account.Plan
import com.welterex.neo.account.PlanBanner
import com.welterex.neo.account.PlanId
import com.welterex.neo.account.PlanPrice
import com.welterex.neo.account.PlanPurchase
import com.welterex.neo.account.PlanTrial
import com.google.gson.annotations.SerializedName

/**
 * One plan row as the backend sends it, before it is turned into a [Plan].
 *
 * The Kotlin properties are camelCase while the hyphenated wire names are mapped with
 * `@SerializedName`.
 */
internal data class PlanAnswer(
    val id: String?,
    val billingPlanId: String?,
    val name: String?,
    val highlighted: Boolean?,
    @SerializedName("banner-title") val bannerTitle: String?,
    @SerializedName("banner-subtitle") val bannerSubtitle: String?,
    val badges: List<String>?,
    val trial: String?,
    @SerializedName("card-required-for-trial") val cardRequiredForTrial: Boolean?,
    @SerializedName("price-strikethrough") val priceStrikethrough: String?,
    val price: String?,
    @SerializedName("price-subtitle") val priceSubtitle: String?,
    @SerializedName("price-note") val priceNote: String?,
    val purchase: String?,
    val facts: List<String>?,
    val features: List<String>?,
) {
    /**
     * Throws IllegalArgumentException when a required value is missing, and also when any of the
     * three lists holds a null element, because requireNoNulls rejects those rather than skipping
     * them.
     */
    fun toPlan(): Plan {
        // A plan without an id, name or price is rejected.
        val planId = PlanId(requireNotNull(id) { "A plan has no id" })
        // A banner subtitle without a title is dropped, and the card flag is ignored when there is
        // no trial.
        return Plan(
            id = planId,
            billingId = billingPlanId?.let { PlanId.of(it) },
            title = requireNotNull(name) { "Plan '$id' has no name" },
            highlighted = highlighted ?: false,
            banner = bannerTitle?.let { PlanBanner(title = it, subtitle = bannerSubtitle) },
            badges = badges.orEmpty().requireNoNulls(),
            price = PlanPrice(
                display = requireNotNull(price) { "Plan '$id' has no price" },
                regular = priceStrikethrough,
                period = priceSubtitle,
                note = priceNote,
            ),
            trial = trial?.let { PlanTrial(display = it, cardRequired = cardRequiredForTrial ?: false) },
            purchase = purchaseOf(),
            // Feature ids without a known FeatureId are dropped.
            features = features.orEmpty().requireNoNulls().mapNotNull { FEATURES[it] }.toSet(),
            facts = facts.orEmpty().requireNoNulls(),
        )
    }

    /**
     * What [toPlan] puts in [Plan.purchase]. An explicit purchase value is looked up in
     * [PURCHASES] (null when unknown); otherwise the free plan needs none, a plan with a
     * billing id is a subscription, and anything else stays null.
     */
    private fun purchaseOf(): PlanPurchase? = when {
        // An explicit purchase wins over the id and billing checks. An unknown value yields null
        // instead of falling through, so id "free" with an unrecognised purchase gives null, not
        // NONE.
        purchase != null -> PURCHASES[purchase]
        id == "free" -> PlanPurchase.NONE
        // Checked after the free id, so "free" with a billing id is still NONE, while "pro" with a
        // billing id and no purchase becomes SUBSCRIPTION.
        billingPlanId != null -> PlanPurchase.SUBSCRIPTION
        else -> null
    }

}
