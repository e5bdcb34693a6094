/*
 * Wraps a display name; of() trims it, so "  x " becomes "x", and blank input gives null.
 */
package com.welterex.neo.account

@JvmInline
public value class AccountUser(
    val displayName: String,
) {
    public companion object {
        public fun of(displayName: String): AccountUser? =
            displayName.trim().takeIf { it.isNotEmpty() }?.let(::AccountUser)
    }
}
