/*
 * Wraps the session manager for the account UI by exposing its status stream, starting, cancelling
 * and ending sign-in, and sending outcomes to sign-in telemetry. Telemetry for one login is split
 * between two methods. signIn records the request, plus any outcome that already arrived.
 * reportOutcomes reports statuses collected afterwards.
 */
package com.welterex.neo.frontend.account.application.usecase

import com.welterex.neo.account.AccountSessionManager
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignInStart
import com.welterex.neo.frontend.account.infrastructure.SignInTelemetry
import kotlinx.coroutines.flow.Flow

class AccountSessionUseCases(
    private val session: AccountSessionManager,
    private val signInTelemetry: SignInTelemetry,
) {
    fun statuses(): Flow<SessionStatus> = session.status

    /** Reporta à telemetria cada status da sessão; nunca retorna. */
    suspend fun reportOutcomes() {
        session.status.collect(signInTelemetry::completed)
    }

    /** Inicia o login. Devolve a URL de autorização, ou null se o login não foi iniciado ou já terminou. */
    suspend fun signIn(): String? {
        // Any result other than Started returns null before telemetry records a request.
        val outcome = session.signIn() as? SignInStart.Started ?: return null
        signInTelemetry.requested()
        // Se o status já não é o `SigningIn` deste login, ele terminou antes; reporta o desfecho aqui.
        if (session.status.value != SessionStatus.SigningIn(outcome.loginUrl)) {
            signInTelemetry.completed(session.status.value)
            return null
        }
        return outcome.loginUrl.toString()
    }

    /** Cancela um login em curso. */
    fun cancelSignIn() {
        session.cancelSignIn()
    }

    /**
     * Unlike cancelSignIn, this suspends until the manager's sign-out call returns.
     */
    suspend fun signOut() {
        session.signOut()
    }

    /** URL de autorização do login em curso, se houver. */
    fun loginLink(): String? =
        (session.status.value as? SessionStatus.SigningIn)?.loginUrl?.toString()
}
