/*
 * Runs the account services end to end against the local servers from StubServers. Each test
 * starts one or more AccountApplication instances over one shared MemoryCredentials, so a later
 * start sees the secrets an earlier one stored. Sign-in goes through the browser flow in signIn.
 * Every wait on asynchronous state goes through awaitThat until its condition holds. Every
 * application started is recorded so that stop shuts each one down before the servers stop and
 * their settings are forgotten.
 */
package com.welterex.neo.account

import com.google.gson.JsonParser
import com.welterex.neo.frontend.account.application.service.OfflineTokenEntryManager
import com.welterex.neo.frontend.account.application.usecase.ObserveAccountUseCase
import com.welterex.neo.frontend.account.domain.model.OfflineGuide
import com.welterex.neo.frontend.account.domain.model.OfflineTokenEntry
import com.welterex.neo.frontend.account.domain.model.OfflineTokenPasteStatus
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.stubs.servers.StubServers
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.telemetry.bootstrap.TelemetryApplicationPlugin
import com.welterex.neo.telemetry.delivery.DeliveringTelemetrySink
import com.welterex.neo.telemetry.delivery.EventTransfer
import com.welterex.neo.telemetry.delivery.HttpTransferTransport
import com.welterex.neo.telemetry.delivery.RepeatedAction
import com.welterex.neo.telemetry.delivery.RetainedEvents
import java.net.ProxySelector
import java.time.ZoneId
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import org.junit.jupiter.api.io.TempDir
import com.welterex.neo.telemetry.AccountUidProvider
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The account jobs as the application start runs them, against the stand-in servers. */
class AccountJobsTest {
    /**
     * Each test gets its own servers, because JUnit 5 makes a new instance of the class for each
     * test by default.
     */
    private val servers = StubServers().start()
    /**
     * One store for every application a test starts: this is what lets a second start restore the
     * first one's session, and what the sign-out test checks is empty.
     */
    private val credentials = MemoryCredentials()
    /**
     * Every application made through start, so stop shuts each one down even after a failed
     * assertion.
     */
    private val started = mutableListOf<AccountApplication>()

    /**
     * Calls pointAt with this test's servers before each test; forgetSettings in stop undoes it.
     */
    @BeforeEach
    fun point() = pointAt(servers)

    /**
     * Applications stop before the servers. The identity root property set by the telemetry test
     * is cleared so it does not carry over into later tests in the same JVM.
     */
    @AfterEach
    fun stop() {
        started.forEach(AccountApplication::stop)
        servers.stop()
        forgetSettings(servers)
        System.clearProperty("neo.identity.root")
    }

    /**
     * policy goes to AccountApplication unchanged, and REQUIRES_SIGN_IN is the only value used
     * here; others adds further application plugins, as the telemetry test does.
     */
    private fun start(policy: String? = null, others: List<ApplicationPlugin> = emptyList()) =
        AccountApplication(credentials, policy, others = others).also(started::add)

    /**
     * Full browser sign-in: the status must be SigningIn for the returned login URL, signInAs
     * follows that URL as user, and the landing URL's last query parameter must be
     * utm_content=after-sign-in before the wait for SignedIn.
     */
    private fun AccountApplication.signIn(user: String): SessionStatus.SignedIn {
        val session = service<AccountSessionManager>()
        // The cast fails the test if sign-in answers with anything other than Started.
        val start = runBlocking { session.signIn() } as SignInStart.Started
        assertEquals(SessionStatus.SigningIn(start.loginUrl), session.status.value)
        val landing = signInAs(start.loginUrl, user)
        assertEquals("utm_content=after-sign-in", landing.query.substringAfterLast('&'))
        awaitThat("$user signed in") { session.status.value is SessionStatus.SignedIn }
        return session.status.value as SessionStatus.SignedIn
    }

    /**
     * Expected status after signing in as alice; AccountUidProvider also gives acc-1001, and so
     * does the accountUid of delivered telemetry events.
     */
    private val alice = SessionStatus.SignedIn(AccountUser("alice"), AccountId("acc-1001"))

    @Test
    fun `sign in through the browser, restore at the next start, switch account, sign out`() {
        val first = start()
        assertEquals(alice, first.signIn("alice"))
        assertEquals("acc-1001", first.service<AccountUidProvider>().current())
        // Stopping leaves alice's secrets in the shared credentials, which the second start reads
        // back.
        first.stop()

        val second = start()
        val session = second.service<AccountSessionManager>()
        awaitThat("the stored session restored") { session.status.value == alice }
        // The restored session also yields tokens, not just a status.
        assertNotNull(runBlocking { second.service<AccountTokensProvider>().current() })

        runBlocking { session.signOut() }
        assertEquals(SessionStatus.SignedOut(SignOutReason.UserSignedOut), session.status.value)
        assertEquals(AccountUser("bob"), second.signIn("bob").user)

        runBlocking { session.signOut() }
        // After the last sign-out nothing is left in the shared credentials, so the third start
        // has nothing to restore.
        assertTrue(credentials.secrets.isEmpty())
        second.stop()
        val third = start()
        // A fixed pause instead of awaitThat: NeverSignedIn must still hold after 300 ms, and a
        // condition wait would pass at once.
        Thread.sleep(300)
        assertEquals(SessionStatus.SignedOut(SignOutReason.NeverSignedIn), third.service<AccountSessionManager>().status.value)
    }

    @Test
    fun `balance, plan status, the plan catalogue and its outbound links`() {
        val app = start()
        val signedIn = app.signIn("alice")
        val details = app.service<AccountDetailsRepository>()
        awaitThat("the balance") { details.status.value is AccountDetailsStatus.Loaded }
        val balance = (details.status.value as AccountDetailsStatus.Loaded).details
        assertEquals(PlanId("pro-monthly"), balance.planId)
        assertEquals(SubscriptionStatus.ACTIVE, balance.subscription?.status)
        // 380.00 of 500.00 credits left is 76 percent remaining, the value the next line checks.
        assertEquals("380.00 of 500.00 credits left", balance.subscriptionBalance)
        assertEquals(76, balance.subscriptionRemaining?.percent)
        assertEquals(12.5, balance.flexCredits)

        val catalogue = app.service<PlanCatalogRepository>()
        awaitThat("the plan catalogue") { catalogue.status.value is PlanCatalogStatus.Loaded }
        val catalog = (catalogue.status.value as PlanCatalogStatus.Loaded).catalog
        assertEquals(listOf("free", "pro", "team"), catalog.plans.map { it.id.value })
        // featuredFor(MANAGED) gives only free and pro out of the catalogue's three plans.
        assertEquals(listOf("free", "pro"), catalog.featuredFor(AgentKind.MANAGED).map { it.id.value })
        val pro = catalog.currentPlan(signedIn, details.status.value)
        assertEquals("Pro", pro?.title)
        // With an active subscription to the current plan, paid access is a Subscription of that
        // plan.
        assertEquals(PaidAccess.Subscription(pro), catalog.paidAccess(balance))
        assertTrue(app.service<FeatureAccessProvider>().isFeatureEnabled(FeatureId.TOP_MODELS))

        val links = app.service<OutboundLinkProvider>()
        val billing = links.link(OutboundPlace.CABINET_BILLING)
        // The billing link is the account URL setting with billing appended plus the from,
        // utm_source, utm_medium and utm_content parameters; utm_content names the place,
        // cabinet-billing here.
        assertEquals(
            URI.create("${servers.settings()["neo.account.url"]}billing?from=ide&utm_source=ide&utm_medium=test-ide&utm_content=cabinet-billing"),
            billing,
        )
        // The link must also resolve: browse fetches it, and the servers must answer with 200.
        assertEquals(200, browse(billing).statusCode())
        assertEquals("https://vendor.example/pricing?from=ide&utm_source=ide&utm_medium=test-ide&utm_content=account-plans", links.link(OutboundPlace.ACCOUNT_PLANS).toString())
    }

    @Test
    fun `offline token - machine code shown, pasted tokens refused, remove`() {
        val app = start()
        val offline = app.service<OfflineTokenManager>()
        // The machine code is exactly seven digits and upper-case letters; the code itself is the
        // failure message.
        assertTrue(offline.machineCode.matches(Regex("[0-9A-Z]{7}")), offline.machineCode)

        // A well-formed token: no key is packaged, so no signature can verify.
        assertEquals(OfflineTokenStatus.Rejected(OfflineTokenRejection.FORGED), runBlocking { offline.paste("0123-4567-89AB-CDEF-GHJK-MNPQ") })
        // A string that is not shaped like a token is refused as MALFORMED rather than FORGED, and
        // neither refusal changes the status, which stays None.
        assertEquals(OfflineTokenStatus.Rejected(OfflineTokenRejection.MALFORMED), runBlocking { offline.paste("not a token") })
        assertEquals(OfflineTokenStatus.None, offline.status.value)

        // Signed in, the licence server is asked for a token and refuses it.
        app.signIn("alice")
        runBlocking { offline.remove() }
        assertEquals(OfflineTokenStatus.None, offline.status.value)
        // After remove the status is None and the OFFLINE_MODE feature is off.
        assertFalse(app.service<FeatureAccessProvider>().isFeatureEnabled(FeatureId.OFFLINE_MODE))
    }

    @Test
    fun `the account screen's offline entry - refusal shown, guide only with offline mode in the plan, fresh after sign-out`() {
        val app = start()
        val session = app.service<AccountSessionManager>()
        val offline = app.service<OfflineTokenManager>()
        // The use case is built by hand, with UTC and the system clock, so the test can read
        // offlineGuide as the account screen sees it.
        val observe = ObserveAccountUseCase(
            session, app.service(), offline, app.service(), ZoneId.of("UTC"), Clock.System,
        )
        // The scope OfflineTokenEntryManager runs in; finally cancels it so its coroutines end
        // even when an assertion fails.
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val entry = OfflineTokenEntryManager(scope, offline, session.status)
            app.signIn("alice")
            awaitThat("the plan known") { observe.current().offlineGuide == OfflineGuide.Available }
            // With an Available guide the toggle expands it; after sign-out the same call leaves
            // guideExpanded false.
            entry.toggleGuide(observe.current().offlineGuide)
            entry.paste("not a token", editId = null)
            awaitThat("the refusal") { entry.state.value.paste == OfflineTokenPasteStatus.Rejected(OfflineTokenRejection.MALFORMED) }
            assertEquals(offline.machineCode, entry.machineCode())
            entry.codeCopied()
            // The entry holds the refusal, the expanded guide and the copied flag together.
            assertEquals(OfflineTokenEntry(OfflineTokenPasteStatus.Rejected(OfflineTokenRejection.MALFORMED), guideExpanded = true, codeCopied = true), entry.state.value)

            runBlocking { session.signOut() }
            // Signing out resets the entry to a default OfflineTokenEntry.
            awaitThat("a fresh entry") { entry.state.value == OfflineTokenEntry() }
            entry.toggleGuide(observe.current().offlineGuide)
            assertFalse(entry.state.value.guideExpanded)
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `send gating - sign-in required, allowed while the server answers, offline once it stops`() {
        // With the REQUIRES_SIGN_IN policy a signed-out user is blocked from sending straight
        // away.
        val first = start(REQUIRES_SIGN_IN)
        val send = first.service<SendAccessTracker>()
        assertEquals(SendAccessStatus.Blocked(SendBlockReason.SIGN_IN_REQUIRED), send.status.value)

        first.signIn("alice")
        awaitThat("online") { first.service<ConnectivityTracker>().status.value == ConnectivityStatus.Online }
        awaitThat("allowed") { send.status.value == SendAccessStatus.Allowed }
        first.stop()

        // Once the servers stop, the second start goes Offline, and the block reason becomes
        // OFFLINE_MODE_REQUIRED even though alice's session is still in the shared credentials.
        servers.stop()
        val second = start(REQUIRES_SIGN_IN)
        awaitThat("offline") { second.service<ConnectivityTracker>().status.value == ConnectivityStatus.Offline }
        awaitThat("blocked") { second.service<SendAccessTracker>().status.value == SendAccessStatus.Blocked(SendBlockReason.OFFLINE_MODE_REQUIRED) }
    }

    @Test
    fun `telemetry events delivered to the stand-in endpoint carry the signed-in account`(@TempDir dir: Path) {
        System.setProperty("neo.identity.root", dir.resolve("identity").toString())
        // deliver holds the action the sink passes to start, so the test runs each delivery itself
        // instead of on a timer; stop swaps it for a no-op.
        var deliver: () -> Unit = {}
        val onDemand = object : RepeatedAction {
            override fun start(action: () -> Unit) { deliver = action }
            override fun stop() { deliver = {} }
        }
        // The production sink, its transport at the telemetry endpoint setting, delivering when the test says.
        val telemetry = TelemetryApplicationPlugin {
            // Retained events live under the temporary directory; ProxySelector.of(null) gives a
            // selector with no proxy, so the transport connects directly.
            DeliveringTelemetrySink(RetainedEvents(dir.resolve("telemetry")), EventTransfer(HttpTransferTransport(ProxySelector.of(null))), onDemand)
                .also { it.startDelivering() }
        }
        val app = start(others = listOf(telemetry))
        app.signIn("alice")
        app.service<TelemetryRecorder>().record(TelemetryEventName.TURN_REQUESTED, OccurrenceKind.USER_ACTION)
        // Reads every batch file the servers wrote, in path order, as gzip-compressed lines of
        // JSON, one event per line.
        fun received() = Files.list(servers.batches).use { it.sorted().toList() }
            .flatMap { GZIPInputStream(Files.newInputStream(it)).reader().readLines() }
            .map { JsonParser.parseString(it).asJsonObject }
        // Each poll runs one delivery before reading the batches, so the wait ends once the
        // recorded event has reached the endpoint.
        awaitThat("the batch at the endpoint") { deliver(); received().any { it["eventId"].asString == "chat.Turn.Requested" } }
        // single fails unless the event arrived exactly once, and its accountUid must be alice's
        // account id.
        assertEquals("acc-1001", received().single { it["eventId"].asString == "chat.Turn.Requested" }["accountUid"].asString)
    }

    companion object {
        /**
         * Policy JSON: signed-out users must sign in, and for featured plans MANAGED lists free
         * and pro while VENDOR lists none.
         */
        const val REQUIRES_SIGN_IN = """{"signedOut":{"policy":"SIGN_IN_REQUIRED"},"featured":{"MANAGED":["free","pro"],"VENDOR":[]}}"""
    }
}
