/*
 * Decodes a plans-info body into a list of Plan. Gson parses it into PlansInfoAnswer, and then
 * each PlanAnswer is converted with toPlan. Any IllegalArgumentException or JsonParseException is
 * rethrown as a FailureException carrying PlanCatalogInvalid, so callers see one failure kind for
 * every bad catalog.
 */
@file:JvmName("PlansInfoClientKt")

package com.welterex.neo.account.core.plans

import com.welterex.neo.account.FeatureId
import com.welterex.neo.account.Plan
import com.welterex.neo.account.PlanPurchase
import com.welterex.neo.account.core.serverGson
import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.failure.FailureException
import com.google.gson.JsonParseException

/** Wire ids of the plan features. */
internal val FEATURES = mapOf(
    "offline.token" to FeatureId.OFFLINE_MODE,
    "models.top" to FeatureId.TOP_MODELS,
    "models.free" to FeatureId.FREE_MODEL,
    "chat.logs.optout" to FeatureId.CHAT_LOGS_OPT_OUT,
    "byok.provider" to FeatureId.OWN_KEY_PROVIDER,
)

/** Wire ids of the purchase kinds. */
internal val PURCHASES = mapOf(
    "none" to PlanPurchase.NONE,
    "subscription" to PlanPurchase.SUBSCRIPTION,
    "contact" to PlanPurchase.CONTACT,
)

/** The free plan's id. */
private const val FREE_PLAN_ID = "free"

/**
 * Decodes a `plans-info` answer: an object carrying `plans`. A missing or malformed part
 * refuses the whole catalog.
 */
fun decodePlansInfo(body: String): List<Plan> = try {
    // Empty text makes Gson return null, which is refused here.
    val answer = requireNotNull(serverGson.fromJson(body, PlansInfoAnswer::class.java)) {
        "The plans-info answer is empty"
    }
    // A null entry inside plans fails requireNoNulls, so one bad entry refuses the whole catalog.
    requireNotNull(answer.plans) { "The plans-info answer has no plans" }.requireNoNulls().map { it.toPlan() }
} catch (error: IllegalArgumentException) {
    throw FailureException(AccountFailures.PlanCatalogInvalid("plans-info"), error)
} catch (error: JsonParseException) {
    // Gson reports bad syntax or mismatched types as JsonParseException. The cause is wrapped with
    // the same failure as the argument checks.
    throw FailureException(AccountFailures.PlanCatalogInvalid("plans-info"), error)
}
