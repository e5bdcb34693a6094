/*
 * Runs the account sign-in as a state machine over one status flow, where every transition is a
 * compareAndSet against the state its caller last read, so concurrent callers only change a state
 * they still own. A sign-in opens a loopback listener, builds a PKCE authorization request, moves
 * the status to signing-in, and then starts a lazy job. That job waits for the browser callback,
 * exchanges the code for tokens, checks the ID token's nonce, saves the tokens and moves the
 * status to signed-in. User cancel, sign-out and token rejection each move the status to a
 * signed-out reason. Meanwhile, a startup coroutine restores any stored user.
 */
package com.welterex.neo.account.core

import com.welterex.neo.account.AccountId
import com.welterex.neo.account.AccountSessionManager
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignInStart
import com.welterex.neo.account.SignOutReason
import com.welterex.neo.account.core.oauth.AuthorizationCode
import com.welterex.neo.account.core.oauth.AuthorizationRequest
import com.welterex.neo.account.core.oauth.IdTokenClaims
import com.welterex.neo.account.core.oauth.IssuedTokens
import com.welterex.neo.account.core.oauth.LoopbackRedirect
import com.welterex.neo.account.core.oauth.Pkce
import com.welterex.neo.account.core.oauth.TokenEndpointClient
import com.welterex.neo.account.core.oauth.accountIdOf
import com.welterex.neo.account.core.oauth.randomToken
import com.welterex.neo.account.core.token.AccessTokenManager
import com.welterex.neo.account.core.token.SessionTokenStore
import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.toFailure
import com.welterex.neo.http.ProxiedHttpClient
import com.welterex.neo.platform.facade.credentials.CredentialStore

import java.io.IOException
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mu.KotlinLogging

/**
 * The real [AccountSessionManager]: a browser round-trip against the account
 * server's OpenID Connect authorization-code-with-PKCE endpoints.
 *
 * [signIn] starts a loopback redirect and returns the authorization page's URL.
 * The browser's callback comes back to this process's loopback address; the
 * manager then exchanges the authorization code for the tokens.
 *
 * Every sign-in failure — a token-endpoint error, the redirect never arriving,
 * the network dropping — ends as [SignOutReason.SignInFailed], and every
 * sign-out carries a reason.
 *
 * The tokens are kept in the credential store, so a restart restores the session:
 * [status] starts signed out and becomes signed in once a stored user is read.
 * Expiry found at use time goes through [expire].
 *
 * @param server the account server's endpoints ([AccountServerEndpoints]).
 * @param pageAfterSignIn where the browser is sent once a sign-in finishes.
 * @param clock passed to the token endpoint client and the access token manager.
 */
class BrowserAccountSessionManager(
    private val server: AccountServerEndpoints,
    private val pageAfterSignIn: URI,
    credentials: CredentialStore,
    credentialNamespace: String,
    client: ProxiedHttpClient,
    /** Runs the session restore, the sign-in completions and the sign-outs. */
    private val scope: CoroutineScope,
    clock: Clock,
) : AccountSessionManager {

    /** The durable token state, kept in the credential store so sessions survive a restart. */
    private val stored = SessionTokenStore(credentials, credentialNamespace)

    /**
     * Shared by the sign-in code exchange in complete and by the access token manager.
     */
    private val tokenEndpoint = TokenEndpointClient(server, client, clock)

    /**
     * One generator feeds the state, the nonce and the PKCE values of every attempt.
     */
    private val random = SecureRandom()

    /**
     * The restore in init replaces the status only while it still equals this initial value.
     */
    private val mutableStatus = MutableStateFlow<SessionStatus>(SessionStatus.SignedOut(SignOutReason.NeverSignedIn))

    /** The latest sign-in job (null before the first sign-in and after a sign-out). */
    private val pending = AtomicReference<Job?>(null)

    override val status: StateFlow<SessionStatus> = mutableStatus.asStateFlow()

    /**
     * Hands out the session's access tokens; it reads whether the session is
     * signed in and can end it through [expire].
     */
    internal val accessTokens = AccessTokenManager(
        stored = stored,
        tokenEndpoint = tokenEndpoint,
        client = client,
        clock = clock,
        signedIn = { mutableStatus.value is SessionStatus.SignedIn },
        expire = ::expire,
    )

    /**
     * The restore runs concurrently with the first calls, so status may still be signed out when
     * signIn is first called even though a user is stored.
     */
    init {
        scope.launch {
            val user = try {
                // A null result means nothing is stored.
                stored.restoredUser()
            } catch (unreadable: FailureException) {
                // An unreadable store keeps its tokens for the next start.
                logger.warn(unreadable) { "The stored account session could not be read; it is kept for the next start" }
                null
            }
            // Without a stored user the session stays signed out.
            user ?: return@launch
            // Only the initial state is replaced, so a sign-in started in the
            // meantime is not overwritten.
            val neverSignedIn = SessionStatus.SignedOut(SignOutReason.NeverSignedIn)
            // Read before the compareAndSet, so a sign-in that starts during this read makes the
            // compareAndSet fail and the restored user is dropped.
            val accountId = restoredAccountId()
            mutableStatus.compareAndSet(
                neverSignedIn,
                SessionStatus.SignedIn(user = user, accountId = accountId),
            )
        }
    }

    /**
     * The account id of the restored session, read from the stored access token
     * without a network call.
     */
    private suspend fun restoredAccountId(): AccountId? = try {
        // Null when no access token is stored; otherwise the id is taken from the token's value.
        stored.accessToken()?.value?.let(::accountIdOf)
    } catch (unreadable: FailureException) {
        // An unreadable access token does not throw the session away; the
        // session is restored without its account id.
        logger.warn(unreadable) { "The stored access token could not be read; the session has no account id" }
        null
    }

    /**
     * Returns Started with the authorization page URL only after this call has moved the status
     * from the signed-out value it read to SigningIn; every other path returns NotStarted and
     * leaves the status alone or records a failed start.
     */
    override suspend fun signIn(): SignInStart {
        // Only a signed-out state may start a sign-in; anything mid-flight or signed
        // in is left untouched.
        val signedOut = mutableStatus.value as? SessionStatus.SignedOut ?: return SignInStart.NotStarted
        // Carried to the loopback listener and in the request, so the callback can be tied to this
        // attempt.
        val state = randomToken(random, RANDOM_VALUE_BYTES)
        val redirect = try {
            startRedirect(state)
        } catch (error: IOException) {
            // Without a loopback redirect no callback can come back: the sign-in fails.
            logger.warn(error) { "Sign-in could not start the loopback redirect" }
            // Compared against the value read at the start, so a state another caller set
            // meanwhile is not overwritten by this failure.
            mutableStatus.compareAndSet(
                signedOut,
                SessionStatus.SignedOut(SignOutReason.SignInFailed(error.toFailure())),
            )
            return SignInStart.NotStarted
        }
        // The nonce kept here is later compared with the ID token's nonce in complete.
        val request = AuthorizationRequest(
            server = server,
            redirectUri = redirect.redirectUri,
            pkce = Pkce.create(random),
            state = state,
            nonce = randomToken(random, RANDOM_VALUE_BYTES),
        )
        val signingIn = SessionStatus.SigningIn(request.loginUrl)
        if (!mutableStatus.compareAndSet(signedOut, signingIn)) {
            // The state changed since it was read: another sign-in or a restored
            // session took over.
            logger.info { "Sign-in not started: another sign-in or session took over" }
            redirect.stop()
            return SignInStart.NotStarted
        }
        // Lazy so the completion handler and the pending handle are in place before
        // the job runs; it is started only if this attempt still owns the state.
        // The handler frees the port on every outcome.
        val job = scope.launch(start = CoroutineStart.LAZY) { complete(request, redirect, signingIn) }
        // This handler also runs when the job is cancelled before it ever starts, so the listener
        // is stopped on every path after the status moved to SigningIn.
        job.invokeOnCompletion {
            redirect.stop()
            // A job that ended without moving the state itself (cancelled before
            // or while completing) ends the attempt the user was shown.
            mutableStatus.compareAndSet(signingIn, SessionStatus.SignedOut(SignOutReason.UserSignedOut))
        }
        // Set before the job starts, so cancelSignIn and signOut can reach it from the first
        // moment the status shows SigningIn.
        pending.set(job)
        logger.info { "Sign-in started at ${server.authorizationEndpoint}, redirect to ${redirect.redirectUri}" }
        // A state that moved on meanwhile only needs the job cancelled; its
        // completion handler does the cleanup.
        if (mutableStatus.value == signingIn) job.start() else job.cancel()
        // This URL is the same one published in the SigningIn status.
        return SignInStart.Started(request.loginUrl)
    }

    /**
     * Starts the loopback redirect off the caller's thread. A cancellation after
     * the redirect was started stops it, so it is not left running.
     */
    private suspend fun startRedirect(state: String): LoopbackRedirect {
        // Captured outside withContext because cancellation can surface after the block has
        // returned a started listener, which the catch then stops.
        var started: LoopbackRedirect? = null
        try {
            return withContext(Dispatchers.IO) { LoopbackRedirect.start(pageAfterSignIn, state).also { started = it } }
        } catch (cancelled: CancellationException) {
            started?.stop()
            throw cancelled
        }
    }

    /**
     * The status moves first and the job is cancelled after, so the completion handler's
     * compareAndSet finds the status already changed and leaves it as set here.
     */
    override fun cancelSignIn() {
        val signingIn = mutableStatus.value as? SessionStatus.SigningIn ?: return
        if (mutableStatus.compareAndSet(signingIn, SessionStatus.SignedOut(SignOutReason.UserSignedOut))) {
            logger.info { "Sign-in cancelled by the user" }
            pending.get()?.cancel()
        }
    }

    /**
     * The work runs in the manager's scope and is joined, so cancelling the caller during the join
     * does not stop a sign-out that has begun.
     */
    override suspend fun signOut() {
        scope.launch {
            // Joining makes sure a cancelled sign-in has finished before the state is set.
            pending.getAndSet(null)?.cancelAndJoin()
            // Set unconditionally, replacing a signed-in, signing-in or signed-out status alike.
            mutableStatus.value = SessionStatus.SignedOut(SignOutReason.UserSignedOut)
            logger.info { "Signed out by the user" }
            // The stored tokens are cleared only after the status already shows signed out.
            accessTokens.clear()
        }.join()
    }

    /** Ends a signed-in session as expired; false when there was no signed-in session to end. */
    private fun expire(): Boolean {
        // Called by the access token manager when the server rejects credentials; a concurrent
        // sign-out or second rejection makes this return false.
        val signedIn = mutableStatus.value as? SessionStatus.SignedIn ?: return false
        val expired = mutableStatus.compareAndSet(signedIn, SessionStatus.SignedOut(SignOutReason.SessionExpired))
        if (expired) logger.info { "Account session expired" }
        return expired
    }

    /**
     * The whole completion — catching every failure into one status update — runs
     * under the attempt's job. Called from the sign-in launch, so a cancellation
     * (sign-out, cancel) ends all of its work.
     */
    private suspend fun complete(
        request: AuthorizationRequest,
        redirect: LoopbackRedirect,
        signingIn: SessionStatus.SigningIn,
    ) {
        try {
            // A null from the timeout means fifteen minutes passed without a callback, which the
            // catch below turns into a failed sign-in.
            val callback = withTimeoutOrNull(SIGN_IN_TIMEOUT) { redirect.awaitCallback() }
                ?: throw FailureException(AccountFailures.SignInTimedOut("No answer from the browser"))
            // Frees the port as soon as the callback arrives; the completion handler's later stop
            // covers the other paths.
            redirect.stop()
            logger.info { "Sign-in callback received" }
            val code = AuthorizationCode.from(callback)
            // The exchange sends the request's PKCE verifier with the code.
            val tokens = tokenEndpoint.exchange(request, code.value)
            val claims = IdTokenClaims.parse(tokens.idToken)
            // The ID token must answer the sign-in this process started: its nonce
            // is the one generated for the request.
            if (claims.nonce != request.nonce) {
                throw FailureException(AccountFailures.SignInAnswerMismatch("The ID token answers a different sign-in"))
            }
            // Reached only after the nonce check, so a token answering another request is never
            // stored.
            keep(claims, tokens, signingIn)
        } catch (cancelled: CancellationException) {
            // A user cancel or a sign-out ended the attempt on purpose; a cancellation
            // is never classified as a failure.
            throw cancelled
        } catch (error: Exception) {
            // Every other failure ends the attempt as a failed sign-in.
            logger.warn(error) { "Sign-in failed" }
            // A failure after a cancel or sign-out has moved the status finds SigningIn gone and
            // changes nothing.
            mutableStatus.compareAndSet(
                signingIn,
                SessionStatus.SignedOut(SignOutReason.SignInFailed(error.toFailure())),
            )
        }
    }

    /**
     * Keeps a finished sign-in only if the attempt still owns the state: a sign-out
     * or cancel may have ended it in the meantime. The tokens then go with it,
     * through a non-cancellable clear, so no cancellation leaves an un-shown
     * session stored.
     */
    private suspend fun keep(claims: IdTokenClaims, tokens: IssuedTokens, signingIn: SessionStatus.SigningIn) {
        val user = claims.user
        try {
            // The tokens are saved before the status changes, so a SignedIn status always has
            // tokens behind it in the store.
            stored.save(user, tokens)
        } catch (cancelled: CancellationException) {
            // The clear must finish even though the coroutine is already cancelled; a plain
            // suspend call would throw at once and leave the partly saved tokens.
            withContext(NonCancellable) { stored.clear() }
            throw cancelled
        }
        // The account id is read from the access token.
        if (mutableStatus.compareAndSet(
                signingIn,
                SessionStatus.SignedIn(
                    user = user,
                    accountId = accountIdOf(tokens.accessToken),
                ),
            )
        ) {
            logger.info { "Sign-in completed" }
            return
        }
        // Reached when a cancel, sign-out or timeout ended the attempt after save, so the
        // just-saved tokens belong to no shown session.
        logger.info { "Sign-in completed after it was cancelled; the session is dropped" }
        withContext(NonCancellable) { stored.clear() }
    }

    /**
     * Sixteen bytes give each state and nonce 128 random bits.
     */
    private companion object {
        /** The random bytes behind the state and the nonce. */
        const val RANDOM_VALUE_BYTES = 16

        /** How long a sign-in waits for the browser's callback. */
        val SIGN_IN_TIMEOUT = 15.minutes
    }
}

/*
 * Declares one private file-level logger created through KotlinLogging.
 */
private val logger = KotlinLogging.logger {}
