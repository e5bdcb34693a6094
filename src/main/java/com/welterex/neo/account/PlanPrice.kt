package com.welterex.neo.account

/** A plan's price as displayed. */
data class PlanPrice(
    /** The price shown. */
    val display: String,
    /** The regular price, if any. */
    val regular: String? = null,
    /** The billing period, if any. */
    val period: String? = null,
    /** An extra note on the price, if any. */
    val note: String? = null,
)
