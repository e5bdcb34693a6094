/*
 * Exposes session status as a StateFlow plus sign-in controls; signIn may return null.
 */
package com.welterex.neo.account

import kotlinx.coroutines.flow.StateFlow

public interface AccountSessionManager {
    public val status: StateFlow<SessionStatus>

    public suspend fun signIn(): SignInStart?

    public suspend fun signOut()

    public fun cancelSignIn()
}
