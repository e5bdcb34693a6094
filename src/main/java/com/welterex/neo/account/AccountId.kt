/*
 * Wraps an account identifier; of() trims input and returns null when blank.
 */
package com.welterex.neo.account

@JvmInline
public value class AccountId(
    val value: String,
) {
    public companion object {
        public fun of(value: String): AccountId? = value.trim().takeIf { it.isNotEmpty() }?.let(::AccountId)
    }
}
