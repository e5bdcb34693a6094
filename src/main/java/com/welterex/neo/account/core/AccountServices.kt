/*
 * Wires the account services together in one extension on ApplicationContext and publishes each
 * one under its interface type. Objects are built in the order data flows between them. A shared
 * proxied HTTP client and the account endpoints come first. Then comes the browser session
 * manager, whose status and access tokens feed the licence client, account details, offline
 * tokens, connectivity, send access and feature access. Every background service gets the
 * lifetime's one scope, and the HTTP client is closed when that lifetime terminates.
 */
package com.welterex.neo.account.core

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.AccountSessionManager
import com.welterex.neo.account.AccountTokensProvider
import com.welterex.neo.account.ConnectivityTracker
import com.welterex.neo.account.FeatureAccessProvider
import com.welterex.neo.account.OfflineTokenManager
import com.welterex.neo.account.OutboundLinkProvider
import com.welterex.neo.account.OutboundPlace
import com.welterex.neo.account.PlanCatalogRepository
import com.welterex.neo.account.SendAccessTracker
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.core.access.PlanFeatureAccessProvider
import com.welterex.neo.account.core.access.ServerConnectivityTracker
import com.welterex.neo.account.core.access.ServerSendAccessTracker
import com.welterex.neo.account.core.links.MarkedOutboundLinkProvider
import com.welterex.neo.account.core.links.OwnSites
import com.welterex.neo.account.core.offline.LicenceServerClient
import com.welterex.neo.account.core.offline.StoredOfflineTokenManager
import com.welterex.neo.account.core.plans.decodePlanPolicy
import com.welterex.neo.account.core.plans.PlansInfoClient
import com.welterex.neo.account.core.plans.RemotePlanCatalogRepository
import com.welterex.neo.http.ProxiedHttpClient
import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.publish
import com.welterex.neo.telemetry.AccountUidProvider
import java.net.URI
import java.time.LocalDate
import kotlin.time.Clock

/**
 * Builds the account services -- browser sign-in, the licence-server client, account details,
 * offline tokens, connectivity and send-access tracking, feature access and the plan catalogue --
 * and publishes them into this application context.
 *
 * @param sites the own-site surface (account pages): account URLs and outbound links are resolved from it
 * @param realm realm name for this product
 * @param clientId client ID for this product
 * @param serverUrl URL of the licence server
 * @param credentialNamespace namespace for the keys in the credential store
 * @param userAgentProduct the product token at the start of the `User-Agent` header of every outgoing request
 * @param planPolicy raw plan policy, decoded with [decodePlanPolicy]
 * @param installationId the installation ID; sent as `X-Device-ID` with every outgoing request
 * @param offlineTokenKeys key ID -> public key bytes for verifying offline tokens
 * @param buildDate the build's date
 */
fun ApplicationContext.publishAccountServices(
    sites: OwnSites,
    realm: String,
    clientId: String,
    serverUrl: URI,
    credentialNamespace: String,
    userAgentProduct: String,
    installationId: String,
    offlineTokenKeys: Map<Int, ByteArray>,
    buildDate: LocalDate,
    planPolicy: String,
) {
    // Shadows the raw parameter, so every later use of planPolicy, including the signed-out entry,
    // gets the decoded policy.
    val planPolicy = decodePlanPolicy(text = planPolicy)
    val environment = facade.environment
    val pluginVersion = environment.pluginVersion

    // This one scope is passed to every service that runs background work, tying them to the same
    // lifetime whose termination closes the HTTP client.
    val scope = lifetime.scope
    // Every outgoing request goes through the env-proxied client and announces the plugin + host versions
    val httpClient =
        ProxiedHttpClient(
            proxySelector = environment.proxySelector,
            headers = mapOf("User-Agent" to "$userAgentProduct/$pluginVersion (${environment.hostProductName} ${environment.hostBuildNumber})", "X-Device-ID" to installationId),
        )
    // The session manager receives the whole endpoints object, while the account-details client
    // below takes only its accountUrl.
    val endpoints =
        AccountServerEndpoints(
            accountUrl = sites.accountUrl,
            realm = realm,
            clientId = clientId,
        )
    // Must exist before the session manager, because the after-sign-in URL is resolved from it
    // once, at construction.
    val outboundLinkProvider: MarkedOutboundLinkProvider =
        MarkedOutboundLinkProvider(
            sites = sites,
            medium = environment.outboundMedium.value,
        )

    // The root of the graph: its status flow and accessTokens are passed to nearly every service
    // built below.
    val sessionManager =
        BrowserAccountSessionManager(
            server = endpoints,
            pageAfterSignIn = outboundLinkProvider.link(OutboundPlace.AFTER_SIGN_IN),
            credentials = facade.credentials,
            credentialNamespace = credentialNamespace,
            client = httpClient,
            scope = scope,
            clock = Clock.System,
        )
    // Uses the shared client, so its requests carry the same User-Agent and X-Device-ID headers.
    // Its offlineToken and isReachable methods are handed on as function references.
    val licenceClient = LicenceServerClient(serverUrl, httpClient, sessionManager.accessTokens)
    // fetch is a bound reference to a fresh AccountServerClient. The subscriptionChanges and
    // status of this repository are consumed by the offline-token manager and by feature access.
    val accountDetailsRepository =
        ServerAccountDetailsRepository(
            session = sessionManager.status,
            load = AccountServerClient(endpoints.accountUrl, sessionManager.accessTokens)::account,
            applicationActive = facade.applicationActive,
            scope = scope,
            clock = Clock.System,
        )
    // deviceId is the same installationId that is sent as X-Device-ID, and new tokens are
    // requested through licenceClient::offlineToken.
    val offlineTokenManager =
        StoredOfflineTokenManager(
            keys = offlineTokenKeys,
            installationId = installationId,
            buildDate = buildDate,
            credentials = facade.credentials,
            namespace = credentialNamespace,
            fetch = licenceClient::offlineToken,
            clock = Clock.System,
        )
    // Kept apart from construction and placed after the account-details repository, because it
    // needs that repository's subscriptionChanges flow.
    offlineTokenManager.start(
        session = sessionManager.status,
        renewWhen = accountDetailsRepository.subscriptionChanges,
        applicationActive = facade.applicationActive,
        scope = scope,
    )
    // Reachability is probed through the licence server, not the account site.
    val connectivityTracker =
        ServerConnectivityTracker(
            isReachable = licenceClient::isReachable,
            session = sessionManager.status,
            applicationActive = facade.applicationActive,
            scope = scope,
        )
    // Plans are read from the account site over the shared HTTP client and interpreted with the
    // decoded policy.
    val planCatalogRepository =
        RemotePlanCatalogRepository(
            load = PlansInfoClient(accountUrl = sites.accountUrl, client = httpClient)::plans,
            policy = planPolicy,
            scope = scope,
        )

    // Combines reachability, session state and offline-token status, falling back to the policy's
    // signed-out entry.
    val sendAccessTracker =
        ServerSendAccessTracker(
            connectivity = connectivityTracker,
            session = sessionManager.status,
            tokens = offlineTokenManager.status,
            signedOutPolicy = planPolicy.signedOut.policy,
            scope = scope,
        )

    // Close the client when the lifetime terminates
    lifetime.onTerminate(
        action = httpClient::close,
    )

    // Publish the session manager and the services built on it into the application context
    publish<AccountSessionManager>(
        instance = sessionManager,
    )
    // Wraps a function reference, so each call reads the tokens current at that moment rather than
    // a snapshot taken here.
    publish<AccountTokensProvider>(
        instance = AccountTokensProvider(sessionManager.accessTokens::currentTokens),
    )
    publish<AccountDetailsRepository>(
        instance = accountDetailsRepository,
    )
    publish<OutboundLinkProvider>(
        instance = outboundLinkProvider,
    )
    publish<OfflineTokenManager>(
        instance = offlineTokenManager,
    )
    publish<ConnectivityTracker>(
        instance = connectivityTracker,
    )
    publish<SendAccessTracker>(
        instance = sendAccessTracker,
    )

    // Built inline and published only under its interface. It merges the plan catalogue status,
    // session, account-details status and offline-token status.
    publish<FeatureAccessProvider>(
        instance =
            PlanFeatureAccessProvider(
                policy = planPolicy,
                catalog = planCatalogRepository.status,
                session = sessionManager.status,
                details = accountDetailsRepository.status,
                offline = offlineTokenManager.status,
            ),
    )
    publish<PlanCatalogRepository>(
        instance = planCatalogRepository,
    )

    // The account ID of the signed-in session, or null when not signed in
    publish<AccountUidProvider>(
        instance = AccountUidProvider { (sessionManager.status.value as? SessionStatus.SignedIn)?.accountId?.value },
    )
}
