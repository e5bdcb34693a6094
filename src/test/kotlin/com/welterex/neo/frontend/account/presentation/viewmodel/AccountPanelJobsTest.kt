/*
 * Drives the account panel's view model end to end. Each test builds an AccountContainer through
 * AccountContainerFactory over a real AccountApplication. The workspace context, browser,
 * clipboard and platform facade are dynamic proxies that record opened URLs and copied text into
 * shared lists, and a telemetry recorder keeps each event's name and control. Tests dispatch
 * AccountAction values and then poll with awaitThat, because the view model updates its state on
 * Default-dispatcher coroutines. start must run before container(), which reads app; stop cancels
 * the scope before stopping the app and the servers.
 */
package com.welterex.neo.frontend.account.presentation.viewmodel

import com.welterex.neo.account.AccountApplication
import com.welterex.neo.account.MemoryCredentials
import com.welterex.neo.account.OfflineTokenManager
import com.welterex.neo.account.awaitThat
import com.welterex.neo.account.forgetSettings
import com.welterex.neo.account.pointAt
import com.welterex.neo.account.signInAs
import com.welterex.neo.frontend.account.AccountContainer
import com.welterex.neo.frontend.account.AccountContainerFactory
import com.welterex.neo.frontend.account.application.usecase.AccountActionOutcome
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountDetailsUiState
import com.welterex.neo.frontend.account.presentation.state.BalanceUiStatus
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenPasteUiState
import com.welterex.neo.frontend.account.presentation.state.PlanBadge
import com.welterex.neo.frontend.account.presentation.state.PlansUiStatus
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import com.welterex.neo.platform.facade.workspace.ActionBadge
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.SettingsRow
import com.welterex.neo.platform.facade.workspace.TerminableLifetime
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.stubs.servers.StubServers
import com.welterex.neo.telemetry.EventConfiguration
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.ui.foundation.text.UiText
import java.lang.reflect.Proxy
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The account panel's jobs through the container the workspace assembles, against the stand-in servers. */
class AccountPanelJobsTest {
    /**
     * Started per test instance: JUnit 5 makes a new instance for each test method by default, so
     * each test gets its own servers, which stop shuts down.
     */
    private val servers = StubServers().start()
    /**
     * Assigned in start after pointAt has aimed the settings at servers, so the application is
     * built against them.
     */
    private lateinit var app: AccountApplication
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the view model's other jobs.
     * This scope is handed to the container as its lifetime scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * URLs passed to the browser port, in call order. These are copy-on-write lists because the
     * proxies append from coroutine threads while the test thread reads.
     */
    private val opened = CopyOnWriteArrayList<String>()
    private val copied = CopyOnWriteArrayList<String>()
    /**
     * Each telemetry event as its name and the text of its control subject, or null when the
     * subject has no Text entry under control.
     */
    private val recorded = CopyOnWriteArrayList<Pair<TelemetryEventName, String?>>()

    @BeforeEach
    fun start() {
        // Aims the account settings at the servers; forgetSettings in stop undoes it.
        pointAt(servers)
        app = AccountApplication(MemoryCredentials())
    }

    @AfterEach
    fun stop() {
        // Cancelling first stops the view model's coroutines before the app and servers they call
        // go away.
        scope.cancel()
        app.stop()
        servers.stop()
        forgetSettings(servers)
    }

    /**
     * Builds a JDK dynamic proxy of the interface that answers only the named methods. Any other
     * call throws UnsupportedOperationException with the method name, so an unexpected dependency
     * fails the test. Lookup is by name alone, so overloads share one answer. A null args array,
     * as in a no-argument call, is passed on as an empty array.
     */
    private fun <T> proxy(type: Class<T>, vararg answers: Pair<String, (Array<Any?>) -> Any?>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            (answers.toMap()[method.name] ?: throw UnsupportedOperationException(method.name))(args ?: emptyArray())
        })

    private fun container(): AccountContainer {
        // A lifetime that never ends and ignores termination hooks. Asking it for a child lifetime
        // fails with error.
        val lifetime = object : Lifetime {
            override val scope = this@AccountPanelJobsTest.scope
            override fun onTerminate(action: () -> Unit) = Unit
            override fun child(debugName: String): TerminableLifetime = error("not used")
        }
        val browser = proxy(BrowserPort::class.java, "openInSystemBrowser" to { args -> opened += args[0] as String })
        val clipboard = proxy(ClipboardPort::class.java, "write" to { args -> copied += args[0] as String })
        // The facade answers only for the clipboard; any other platform service throws.
        val facade = proxy(PlatformFacade::class.java, "getClipboard" to { _ -> clipboard })
        // The proxy matches JVM getter names, so getLifetime, getBrowser and getFacade answer
        // Kotlin reads of the lifetime, browser and facade properties.
        val ctx = proxy(
            WorkspaceContext::class.java,
            "getLifetime" to { _ -> lifetime }, "getBrowser" to { _ -> browser }, "getFacade" to { _ -> facade },
        )
        // Keeps the events the container records, whether raised directly or through
        // ControlTelemetry, which is given this same recorder.
        val recorder = object : TelemetryRecorder {
            override fun record(
                name: TelemetryEventName, kind: com.welterex.neo.telemetry.OccurrenceKind,
                correlation: com.welterex.neo.telemetry.EventCorrelation,
                subject: Map<String, com.welterex.neo.telemetry.TelemetryValue>,
                configuration: () -> EventConfiguration, outcome: com.welterex.neo.telemetry.EventOutcome?,
            ) {
                // Only the Text value under the subject key control is kept. For the sign-in
                // dispatch it is signIn, which the first test looks for.
                recorded += name to (subject["control"] as? com.welterex.neo.telemetry.TelemetryValue.Text)?.value
            }
        }
        return AccountContainerFactory(
            ctx, app.service(), app.service(), app.service(), app.service<OfflineTokenManager>(), app.service(),
            recorder, ControlTelemetry(recorder, { null }, { EventConfiguration.None }),
        ).create()
    }

    /**
     * Reads the current content of the view model's state flow without suspending.
     */
    private fun AccountViewModel.content() = uiState.value.content

    @Test
    fun `sign in from the panel, balance line, plan status and card, outbound link, switch account, sign out`() {
        val account = container()
        val vm = account.viewModel
        // Before sign-in, the header shows the sign-in resource rather than a user name.
        assertEquals(UiText.Resource("account.header.signIn"), vm.headerLabel())

        // SignIn opens the sign-in page through the browser proxy. The test then completes that
        // sign-in itself by passing the captured URL to signInAs.
        vm.dispatch(AccountAction.SignIn)
        awaitThat("the browser opened on the sign-in page") { opened.isNotEmpty() }
        // Either flag can show the pending sign-in, depending on how far the view model has got
        // when the URL is captured.
        assertTrue(vm.isSigningIn().value || vm.content() is AccountContentUiState.SigningIn)
        signInAs(URI.create(opened.single()), "alice")
        awaitThat("alice shown") { (vm.content() as? AccountContentUiState.SignedIn)?.userName == "alice" }
        assertEquals(UiText.Raw("alice"), vm.headerLabel())
        assertEquals(ActionBadge.SUCCESS, vm.badge())
        // The sign-in dispatch is recorded as a control interaction whose control is signIn.
        assertTrue(TelemetryEventName.CONTROL_INTERACTED to "signIn" in recorded)

        // Details, balance and plans each load after sign-in, so all three are awaited together
        // before any is inspected.
        awaitThat("details and plans loaded") {
            val content = vm.content() as AccountContentUiState.SignedIn
            content.details is AccountDetailsUiState.Shown && content.balance is BalanceUiStatus.Loaded &&
                vm.uiState.value.plans is PlansUiStatus.Loaded
        }
        val content = vm.content() as AccountContentUiState.SignedIn
        val details = content.details as AccountDetailsUiState.Shown
        assertEquals(UiText.Raw("Pro"), details.planName)
        assertTrue((details.statusLabel as UiText.Resource).key.startsWith("account.plan.status.active"))
        // The subscription balance shows as its percent, so only the flex balance is a line.
        val balance = (content.balance as BalanceUiStatus.Loaded).balance
        assertEquals(76, balance.remainingPercent)
        assertEquals(1, balance.lines.size)
        assertTrue("380.00" !in balance.lines.single().text)
        val cards = (vm.uiState.value.plans as PlansUiStatus.Loaded).cards
        // Exactly one plan card carries the Current badge, and its title matches the plan name in
        // the details.
        assertEquals("Pro", cards.single { PlanBadge.Current in it.badges }.title)

        vm.dispatch(AccountAction.BuyCredits)
        awaitThat("the billing page opened") { opened.size == 2 }
        // BuyCredits opens the billing page under the configured account URL with from=ide. The
        // URL itself is the failure message.
        assertTrue(opened.last().startsWith("${servers.settings()["neo.account.url"]}billing?from=ide"), opened.last())

        // switchAccount reports through its callback rather than through the browser. The callback
        // returns true, and the URL of the OpenPage outcome is then signed in as bob.
        val switched = CopyOnWriteArrayList<AccountActionOutcome>()
        account.actions.switchAccount { switched += it; true }
        awaitThat("a new sign-in page") { switched.isNotEmpty() }
        signInAs(URI.create((switched.single() as AccountActionOutcome.OpenPage).url), "bob")
        awaitThat("bob shown") { (vm.content() as? AccountContentUiState.SignedIn)?.userName == "bob" }

        vm.dispatch(AccountAction.SignOut)
        // Signing out leaves SignedOut with null and clears the badge.
        awaitThat("signed out") { vm.content() == AccountContentUiState.SignedOut(null) }
        assertNull(vm.badge())
    }

    @Test
    fun `offline token entry - machine code copied, pasted token refused, shown on the settings page`() {
        val vm = container().viewModel
        // The machine code shown in the offline section must be the OfflineTokenManager's own.
        val machineCode = app.service<OfflineTokenManager>().machineCode
        assertEquals(machineCode, vm.uiState.value.offline?.machineCode)

        vm.dispatch(AccountAction.CopyMachineCode)
        // CopyMachineCode both writes to the clipboard proxy and sets codeCopied; the next line
        // checks that it wrote exactly once.
        awaitThat("copied") { copied.isNotEmpty() && vm.uiState.value.offline?.codeCopied == true }
        assertEquals(listOf(machineCode), copied)

        // Each paste carries a fresh random UUID as its second argument. This token is expected to
        // be rejected with the forged message.
        vm.dispatch(AccountAction.PasteOfflineToken("0123-4567-89AB-CDEF-GHJK-MNPQ", UUID.randomUUID()))
        awaitThat("refused") { vm.uiState.value.offline?.paste is OfflineTokenPasteUiState.Rejected }
        assertEquals(
            UiText.Resource("account.offline.rejected.forged"),
            (vm.uiState.value.offline?.paste as OfflineTokenPasteUiState.Rejected).message,
        )

        // The account settings page shows the same entry, in the UI language.
        val page = vm.settingsPage("account", UiLanguageStore(SettingsRegistry.open(), scope))
        // Rows from every section of the page, flattened into one list.
        val rows = page.state.value.flatMap { it.rows }
        // The machine code appears as a value row flagged as code.
        assertTrue(rows.any { it is SettingsRow.Value && it.code && it.value == machineCode })
        val input = rows.filterIsInstance<SettingsRow.Input>().single()
        // The single Input row already shows the earlier rejection as its problem text.
        assertEquals("This token could not be verified.", input.problem)
        // Submitting through the row goes through the same paste handling, and this text is
        // rejected as malformed.
        input.onSubmit("not a token")
        awaitThat("refused as malformed") {
            (vm.uiState.value.offline?.paste as? OfflineTokenPasteUiState.Rejected)?.message ==
                UiText.Resource("account.offline.rejected.malformed")
        }
    }
}
