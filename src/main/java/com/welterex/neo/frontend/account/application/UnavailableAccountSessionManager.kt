/*
 * Supplies a session manager for when no account is present: the session always reads as never
 * signed in, and requests return without effect.
 */
package com.welterex.neo.frontend.account.application

import com.welterex.neo.account.AccountSessionManager
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignInStart
import com.welterex.neo.account.SignOutReason

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** No-account stand-in: there is no session and sign-in never starts. */
object UnavailableAccountSessionManager : AccountSessionManager {

    /**
     * No code writes to this flow, so this SignedOut value is the only status observers get.
     */
    override val status: StateFlow<SessionStatus> =
            MutableStateFlow<SessionStatus>(SessionStatus.SignedOut(SignOutReason.NeverSignedIn)).asStateFlow()

    /**
     * Returns NotStarted at once, without suspending.
     */
    override suspend fun signIn(): SignInStart = SignInStart.NotStarted

    override fun cancelSignIn() = Unit

    /**
     * A no-op, like cancelSignIn, because no session exists.
     */
    override suspend fun signOut() = Unit
}
