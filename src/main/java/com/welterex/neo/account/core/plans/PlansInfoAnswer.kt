package com.welterex.neo.account.core.plans

/** The outer shape of a `plans-info` answer: an object carrying the `plans` list. */
internal class PlansInfoAnswer(val plans: List<PlanAnswer>?)
