package com.welterex.neo.account

/**
 * The banner drawn atop a plan card.
 *
 * @param title the banner headline
 * @param subtitle the optional line beneath it
 */
data class PlanBanner(
    val title: String,
    val subtitle: String? = null,
)
