/*
 * Turns plan policy JSON text into a PlanPolicy. Gson first parses it into the nullable
 * PlanPolicyJson mirror, then each field is checked and converted to enum constants or PlanId
 * values. Any gap, null entry or unknown name throws IllegalArgumentException, so no partial
 * policy is ever returned.
 */
package com.welterex.neo.account.core.plans

import com.welterex.neo.account.AgentKind
import com.welterex.neo.account.FeatureId
import com.welterex.neo.account.PlanId
import com.welterex.neo.account.PlanPolicy
import com.welterex.neo.account.SignedOutAccess
import com.welterex.neo.account.SignedOutPolicy
import com.welterex.neo.account.core.serverGson

/**
 * Decodes the plan policy JSON. A missing or `null` part, or a name with no matching
 * constant, refuses the whole policy.
 *
 * @throws IllegalArgumentException when the policy's shape is malformed.
 */
fun decodePlanPolicy(text: String): PlanPolicy {
    // Gson returns null for empty or whitespace-only text, so that case is refused here instead of
    // failing later on a property access.
    val json = requireNotNull(serverGson.fromJson(text, PlanPolicyJson::class.java)) {
        "The plan policy is empty"
    }
    val signedOut = requireNotNull(json.signedOut) { "The plan policy has no signedOut" }

    val access = SignedOutAccess(
        policy = enumOf<SignedOutPolicy>(requireNotNull(signedOut.policy) { "The plan policy has no signedOut.policy" }),
        // Absent features mean none.
        features = (signedOut.features ?: emptyList())
            .requireNoNulls()
            .map { enumOf<FeatureId>(it) }
            .toSet(),
    )
    // An absent featured map gives an empty result, but a present key with a null list is refused.
    // Keys that differ only in case, such as "chat" and "CHAT", resolve to the same AgentKind, and
    // associate keeps the later entry.
    val featured = json.featured.orEmpty().entries.associate { (kind, ids) ->
        enumOf<AgentKind>(kind) to requireNotNull(ids) {
            "The plan policy has null featured '$kind'"
        }.requireNoNulls().map(::PlanId)
    }

    return PlanPolicy(signedOut = access, featured = featured)
}

/**
 * Names match case-insensitively, so "pro" and "PRO" both find a constant named PRO. No match
 * throws, naming the enum's simple class name.
 */
private inline fun <reified E : Enum<E>> enumOf(name: String): E =
    enumValues<E>().find { it.name.equals(name, ignoreCase = true) }
        ?: throw IllegalArgumentException("Unknown ${E::class.java.simpleName} '$name'")
