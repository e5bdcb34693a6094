/*
 * Mirrors the plan policy JSON for Gson; every field is nullable so the decoder can refuse missing
 * parts.
 */
package com.welterex.neo.account.core.plans

internal class PlanPolicyJson(val signedOut: SignedOutJson?, val featured: Map<String, List<String>>?)
