package com.welterex.neo.account

/** A plan's free trial: its display text and whether it requires a card. */
data class PlanTrial(val display: String, val cardRequired: Boolean)
