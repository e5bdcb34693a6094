/*
 * Checks the account plug-in's rules through its own services against stub servers: the loopback
 * redirect, declined and mismatched sign-ins, failed reloads and renewals, send-access decisions,
 * offline-token checks and the plan decoders. JUnit builds a new instance for each test, so each
 * test gets freshly started stub servers. The before-each hook points the settings at those
 * servers, and the after-each hook stops every application the test started, then the servers,
 * then clears the settings. One in-memory credential store is shared by every application a test
 * starts, so assertions can read what a sign-in kept or cleared.
 */
package com.welterex.neo.account

import com.welterex.neo.account.core.access.ServerSendAccessTracker
import com.welterex.neo.account.core.oauth.LoopbackRedirect
import com.welterex.neo.account.core.offline.OfflineTokenVerifier
import com.welterex.neo.account.core.plans.decodePlanPolicy
import com.welterex.neo.account.core.plans.decodePlansInfo
import com.welterex.neo.account.bootstrap.PackagedPlanPolicy
import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.stubs.servers.StubServers
import java.net.URI
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The rules the account jobs rest on: the sign-in's error paths, expiry, refusals and the decoders. */
class AccountRulesTest {
    /**
     * A var because the reload test replaces the servers with new ones on the same port, and
     * stop() must end whichever ones are current.
     */
    private var servers = StubServers().start()
    private val credentials = MemoryCredentials()
    /**
     * Every application a test starts is recorded here, so the after-each hook stops them even
     * when an assertion failed partway through.
     */
    private val started = mutableListOf<AccountApplication>()

    @BeforeEach
    fun point() = pointAt(servers)

    @AfterEach
    fun stop() {
        // Applications stop first, then the servers, then the properties and the preferences node
        // go, so the next test starts from nothing.
        started.forEach(AccountApplication::stop)
        servers.stop()
        forgetSettings(servers)
    }

    private fun start() = AccountApplication(credentials).also(started::add)

    /**
     * Starts a sign-in and takes its login URL; the cast throws ClassCastException if signIn
     * answers anything other than SignInStart.Started.
     */
    private fun AccountApplication.loginUrl(): URI =
        (runBlocking { service<AccountSessionManager>().signIn() } as SignInStart.Started).loginUrl

    @Test
    fun `the loopback redirect ignores an answer to another attempt and sends the browser on after its own`() {
        val after = URI.create("https://example.test/after")
        // The redirect accepts only a callback whose state equals "the-state" and then sends the
        // browser to the after URI.
        val redirect = LoopbackRedirect.start(after, "the-state")
        try {
            // Waits for the callback on another thread, so this thread can act as the browser.
            val answer = CoroutineScope(Dispatchers.Default).async { redirect.awaitCallback() }
            // A callback carrying another state is answered 400; the 100 ms sleep gives a wrongly
            // finished wait time to show before isCompleted is checked.
            assertEquals(400, browse(URI.create("${redirect.redirectUri}?code=c&state=other")).statusCode())
            Thread.sleep(100)
            assertFalse(answer.isCompleted)
            val back = browse(URI.create("${redirect.redirectUri}?code=c&state=the-state"))
            // The matching callback redirects the browser to the after URI and hands its query
            // parameters to the waiter.
            assertEquals(after.toString(), back.headers().firstValue("Location").get())
            assertEquals(mapOf("code" to "c", "state" to "the-state"), runBlocking { answer.await() })
            // Once one answer has been taken, a second callback is answered 400 even with the
            // right state.
            assertEquals(400, browse(URI.create("${redirect.redirectUri}?code=d&state=the-state")).statusCode())
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            redirect.stop()
        }
    }

    @Test
    fun `a sign-in declined on the page ends as a failed sign-in and frees the loopback port`() {
        val app = start()
        // The stub sign-in page takes cancel=1 as the user declining and redirects to the callback
        // with error=access_denied.
        val page = browse(URI.create("${app.loginUrl()}&cancel=1"))
        val callback = URI.create(page.headers().firstValue("Location").get())
        assertTrue("error=access_denied" in callback.query)
        browse(callback)
        val session = app.service<AccountSessionManager>()
        awaitThat("the declined sign-in") { session.status.value is SessionStatus.SignedOut }
        val reason = (session.status.value as SessionStatus.SignedOut).reason as SignOutReason.SignInFailed
        assertInstanceOf(AccountFailures.SignInDeclined::class.java, reason.failure)
        // After the failed sign-in nothing listens on the loopback port any more, so a second
        // visit fails to connect.
        assertThrows(java.io.IOException::class.java) { browse(callback) }
    }

    @Test
    fun `an ID token that answers another sign-in (other nonce) is refused and nothing is kept`() {
        val app = start()
        val loginUrl = app.loginUrl().toString()
        // Swapping the nonce in the login URL makes the stub issue an ID token bound to another
        // sign-in attempt.
        signInAs(URI.create(loginUrl.replace(Regex("nonce=[^&]+"), "nonce=someone-else")), "alice")
        val session = app.service<AccountSessionManager>()
        awaitThat("the refused sign-in") { session.status.value is SessionStatus.SignedOut }
        val reason = (session.status.value as SessionStatus.SignedOut).reason as SignOutReason.SignInFailed
        assertInstanceOf(AccountFailures.SignInAnswerMismatch::class.java, reason.failure)
        // The refused answer left nothing in the credential store.
        assertTrue(credentials.secrets.isEmpty())
    }

    @Test
    fun `a failed reload keeps the shown balance as stale, and a refused renewal expires the session`() {
        val app = start()
        signInAs(app.loginUrl(), "alice")
        val details = app.service<AccountDetailsRepository>()
        awaitThat("the balance") { details.status.value is AccountDetailsStatus.Loaded }
        val shown = (details.status.value as AccountDetailsStatus.Loaded).details

        // With the servers down, the reload fails and the status turns Stale while still carrying
        // the details shown before.
        servers.stop()
        details.reload()
        awaitThat("a stale balance") { details.status.value is AccountDetailsStatus.Stale }
        assertEquals(shown, (details.status.value as AccountDetailsStatus.Stale).details)

        // A server that no longer knows the session (new signing key, no refresh tokens).
        servers = StubServers(port = servers.baseUrl.port).start()
        // Reloading against the new server makes the renewal fail, which signs out with
        // SessionExpired and then clears the stored secrets.
        details.reload()
        val session = app.service<AccountSessionManager>()
        awaitThat("the session expired") { session.status.value == SessionStatus.SignedOut(SignOutReason.SessionExpired) }
        awaitThat("the stored session cleared") { credentials.secrets.isEmpty() }
    }

    @Test
    fun `send access - a valid token allows, then sign-in policy, reachability, expired token, session`() {
        // Scope for the trackers built below; it is cancelled in finally so none of them outlives
        // the test.
        val scope = CoroutineScope(Dispatchers.Default)
        val connectivity = MutableStateFlow<ConnectivityStatus>(ConnectivityStatus.Offline)
        val session = MutableStateFlow<SessionStatus>(SessionStatus.SignedOut(SignOutReason.NeverSignedIn))
        val token = MutableStateFlow<OfflineTokenStatus>(OfflineTokenStatus.None)
        // Builds a new tracker for each check and reads its status at once, so each assertion sees
        // the decision for the current values of the three flows under the given policy.
        fun access(policy: SignedOutPolicy) = ServerSendAccessTracker(
            object : ConnectivityTracker { override val status = connectivity }, session, token, policy, scope,
        ).status.value
        try {
            // A valid token dated LocalDate.MAX allows sending even while offline and never signed
            // in under SIGN_IN_REQUIRED.
            token.value = OfflineTokenStatus.Valid(OfflineEntitlement.PAID, LocalDate.MAX)
            assertEquals(SendAccessStatus.Allowed, access(SignedOutPolicy.SIGN_IN_REQUIRED))
            token.value = OfflineTokenStatus.Rejected(OfflineTokenRejection.EXPIRED)
            // With an expired token, SIGN_IN_REQUIRED reports the missing sign-in, while
            // OWN_KEY_ALLOWED reports the expiry itself.
            assertEquals(SendAccessStatus.Blocked(SendBlockReason.SIGN_IN_REQUIRED), access(SignedOutPolicy.SIGN_IN_REQUIRED))
            assertEquals(SendAccessStatus.Blocked(SendBlockReason.OFFLINE_TOKEN_EXPIRED), access(SignedOutPolicy.OWN_KEY_ALLOWED))
            token.value = OfflineTokenStatus.None
            // No token and signed out blocks as SIGNED_OUT under OWN_KEY_ALLOWED.
            assertEquals(SendAccessStatus.Blocked(SendBlockReason.SIGNED_OUT), access(SignedOutPolicy.OWN_KEY_ALLOWED))
            session.value = SessionStatus.SignedIn(AccountUser("alice"), null)
            // Signed in but offline, OWN_KEY_ALLOWED blocks with OFFLINE_MODE_REQUIRED.
            assertEquals(SendAccessStatus.Blocked(SendBlockReason.OFFLINE_MODE_REQUIRED), access(SignedOutPolicy.OWN_KEY_ALLOWED))
            connectivity.value = ConnectivityStatus.Online
            // Signed in and online allows sending even under SIGN_IN_REQUIRED.
            assertEquals(SendAccessStatus.Allowed, access(SignedOutPolicy.SIGN_IN_REQUIRED))
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `offline tokens - pasted text is folded before it is checked, and the machine code follows the installation`() {
        // With an empty key map, FORGED marks text that passed the format check and MALFORMED
        // marks text that failed it.
        val verifier = OfflineTokenVerifier(emptyMap(), "installation-1")
        val forged = OfflineTokenStatus.Rejected(OfflineTokenRejection.FORGED)
        val malformed = OfflineTokenStatus.Rejected(OfflineTokenRejection.MALFORMED)
        // Grouped lower-case text with spaces and dashes, 24 characters once the separators go,
        // passes the format check, as does the upper-case text starting with the letter O.
        assertEquals(forged, verifier.verify("0123 4567-89ab cdef-ghjk mnpq", 0))
        assertEquals(forged, verifier.verify("O123456789ABCDEFGHJKMNPQ", 0))
        // A text with U in it, or only 23 characters, fails the format check.
        assertEquals(malformed, verifier.verify("U123456789ABCDEFGHJKMNPQ", 0))
        assertEquals(malformed, verifier.verify("0123456789ABCDEFGHJKMNP", 0))
        // The machine code is the same for the same installation id and differs for another id.
        assertEquals(verifier.machineCode, OfflineTokenVerifier(emptyMap(), "installation-1").machineCode)
        assertFalse(verifier.machineCode == OfflineTokenVerifier(emptyMap(), "installation-2").machineCode)
    }

    @Test
    fun `the plan policy - the packaged one decodes, a missing or unknown part refuses the whole policy`() {
        // The packaged policy has a featured entry for every AgentKind.
        val packaged = decodePlanPolicy(PackagedPlanPolicy.read())
        assertEquals(AgentKind.entries.toSet(), packaged.featured.keys)
        // Each text lacks a part or holds an unknown value: no VENDOR kind, an unknown policy, an
        // unknown feature, no signedOut, and empty text; each is expected to throw
        // IllegalArgumentException instead of yielding part of a policy.
        val refused = listOf(
            """{"signedOut":{"policy":"SIGN_IN_REQUIRED"},"featured":{"MANAGED":[]}}""",
            """{"signedOut":{"policy":"SOMETIMES"},"featured":{"MANAGED":[],"VENDOR":[]}}""",
            """{"signedOut":{"policy":"SIGN_IN_REQUIRED","features":["TELEPORT"]},"featured":{"MANAGED":[],"VENDOR":[]}}""",
            """{"featured":{"MANAGED":[],"VENDOR":[]}}""",
            "",
        )
        refused.forEach { policy -> assertThrows(IllegalArgumentException::class.java) { decodePlanPolicy(policy) } }
    }

    @Test
    fun `the plan catalogue - purchase kinds, unknown features dropped, one bad plan refuses the catalogue`() {
        // The unknown feature warp.drive is dropped, the pro plan has a trial that needs no card,
        // and the unknown purchase "barter" is kept as a plan rather than failing the catalogue.
        val plans = decodePlansInfo(
            """{"plans":[
                {"id":"free","name":"Free","price":"0","features":["models.free","warp.drive"]},
                {"id":"pro","billingPlanId":"pro-m","name":"Pro","price":"20","trial":"7 days","card-required-for-trial":false},
                {"id":"odd","name":"Odd","price":"?","purchase":"barter"}
            ]}""",
        )
        // Free maps to NONE, pro to SUBSCRIPTION, and the unknown purchase kind to null.
        assertEquals(listOf(PlanPurchase.NONE, PlanPurchase.SUBSCRIPTION, null), plans.map { it.purchase })
        assertEquals(setOf(FeatureId.FREE_MODEL), plans[0].features)
        assertEquals(PlanPayment.START_TRIAL, plans[1].payment)
        // A plan whose purchase kind is unknown cannot be selected.
        assertFalse(plans[2].selectable)
        // The second plan has no price, and that one bad plan fails the whole catalogue with
        // PlanCatalogInvalid inside a FailureException.
        val invalid = assertThrows(FailureException::class.java) {
            decodePlansInfo("""{"plans":[{"id":"free","name":"Free","price":"0"},{"id":"pro","name":"Pro"}]}""")
        }
        assertInstanceOf(AccountFailures.PlanCatalogInvalid::class.java, invalid.failure)
    }

    @Test
    fun `paid access - an unknown billing id still pays, a held free plan falls through to the credits`() {
        // The catalogue holds only the free plan, whose billing id is free-b.
        val free = Plan(PlanId("free"), PlanId("free-b"), "Free", price = PlanPrice("0"), purchase = PlanPurchase.NONE)
        val catalog = PlanCatalog(listOf(free), decodePlanPolicy(PackagedPlanPolicy.read()))
        fun details(plan: String?, status: SubscriptionStatus, credits: Double?) =
            AccountDetails(plan?.let(::PlanId), Subscription(status, null), null, null, flexCredits = credits)
        // A PAID subscription whose billing id is not in the catalogue still counts as paid
        // subscription access, with no plan named.
        assertEquals(PaidAccess.Subscription(null), catalog.paidAccess(details("other", SubscriptionStatus.PAID, null)))
        // Holding the free plan's billing id while active gives no subscription access, so paid
        // access comes from flex credits when they are above zero (1.0) and is null at 0.0.
        assertEquals(PaidAccess.FlexCredits, catalog.paidAccess(details("free-b", SubscriptionStatus.ACTIVE, 1.0)))
        assertNull(catalog.paidAccess(details("free-b", SubscriptionStatus.ACTIVE, 0.0)))
        // An expired subscription with an unknown billing id and no credits gives no paid access.
        assertNull(catalog.paidAccess(details("other", SubscriptionStatus.EXPIRED, null)))
    }
}
