/*
 * Gives why the session is signed out; only a failed sign-in carries its Failure.
 */
package com.welterex.neo.account

import com.welterex.neo.failure.Failure

sealed interface SignOutReason {
    data object NeverSignedIn : SignOutReason
    data object UserSignedOut : SignOutReason
    data object SessionExpired : SignOutReason
    data class SignInFailed(val failure: Failure) : SignOutReason
}
