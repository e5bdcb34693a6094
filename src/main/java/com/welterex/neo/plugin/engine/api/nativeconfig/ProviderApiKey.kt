/*
 * Holds a provider API key as either the secret itself or an environment variable name.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

/**
 * A provider API key as the operator gives it: a literal secret, or the name of
 * the environment variable that holds it.
 */
sealed interface ProviderApiKey {
    /**
     * Only toString is masked. Equality and hashing still use the real value.
     */
    data class Literal(val value: String) : ProviderApiKey {
        // A secret must never leak into logs through accidental toString().
        override fun toString(): String = "Literal(***)"
    }

    /** Names the environment variable that holds the key. */
    data class Env(val name: String) : ProviderApiKey
}
