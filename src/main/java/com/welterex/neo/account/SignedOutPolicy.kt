/*
 * These are the two policies a SignedOutAccess can hold for signed-out use.
 */
package com.welterex.neo.account

enum class SignedOutPolicy {
    OWN_KEY_ALLOWED,
    SIGN_IN_REQUIRED,
}
