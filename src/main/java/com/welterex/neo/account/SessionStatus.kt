/*
 * A session is exactly one of signed out with a reason, signing in at a login URI, or signed in.
 */
package com.welterex.neo.account

import java.net.URI

sealed interface SessionStatus {
    data class SignedOut(val reason: SignOutReason) : SessionStatus
    data class SigningIn(val loginUrl: URI) : SessionStatus
    data class SignedIn(val user: AccountUser, val accountId: AccountId?) : SessionStatus
}
