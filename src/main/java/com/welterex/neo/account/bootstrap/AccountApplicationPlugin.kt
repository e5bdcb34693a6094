/*
 * At application start, publishes the account services into the context with fixed site, client
 * and endpoint settings, plus a device id, the packaged offline-token key map with its build date,
 * and a plan-policy JSON. The device id and plan policy are held as functions and only invoked
 * inside onStartApplication, so their sources are read at start, not at construction. The account
 * and licence server URLs are read from the settings at start, defaulting to the fixed ones.
 */
package com.welterex.neo.account.bootstrap

import com.welterex.neo.account.core.links.OwnSites
import com.welterex.neo.account.core.publishAccountServices
import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.plugin.identity.DeviceIdentity
import com.welterex.neo.plugin.settings.SettingsRegistry
import java.net.URI
import java.time.LocalDate
import java.util.HexFormat

/**
 * The account module's [ApplicationPlugin]. On application start it publishes the account services with
 * the site endpoints, the baked offline-token keys ([PackagedOfflineTokenKeys]) and the plan policy.
 */
class AccountApplicationPlugin(
    /** Supplies the device id handed to the account services. The no-arg constructor uses the installation id
     *  from [com.welterex.neo.plugin.identity.DeviceIdentity]. */
    private val deviceId: () -> String,
    /** The plan-policy JSON. Defaults to the packaged copy ([PackagedPlanPolicy]). */
    private val planPolicy: () -> String = PackagedPlanPolicy::read,
) : ApplicationPlugin {

    /**
     * The installation id is read from DeviceIdentity only when onStartApplication calls this
     * lambda.
     */
    constructor() : this({ DeviceIdentity.open().installationId.value })

    /**
     * Each key entry is split at its first colon. For example, "1:0a0b,2:ff" gives {1=[0x0a,0x0b],
     * 2=[0xff]}. A non-integer kid or bad hex throws. A repeated kid keeps the last entry.
     */
    override fun onStartApplication(ctx: ApplicationContext) = ctx.publishAccountServices(
        sites = OwnSites(accountUrl = settingOrDefault(ACCOUNT_URL_KEY, "https://app.vendor.example/"), plansPage = URI.create("https://vendor.example/pricing")),
        realm = "vendor",
        clientId = "plugin-client",
        serverUrl = settingOrDefault(LICENCE_SERVER_URL_KEY, "https://plugin.vendor.example/"),
        credentialNamespace = "vendor-account",
        userAgentProduct = "vendor-neo-plugin",
        installationId = deviceId(),
        // "kid:hex" entries separated by commas; an empty text packages no key
        offlineTokenKeys = PackagedOfflineTokenKeys.keys.split(',').filter { it.isNotEmpty() }.associate { entry ->
            entry.substringBefore(':').toInt() to HexFormat.of().parseHex(entry.substringAfter(':'))
        },
        buildDate = LocalDate.parse(PackagedOfflineTokenKeys.buildDate),
        planPolicy = planPolicy(),
    )

    private companion object {
        /** Settings (and `-D` overrides) that point the plug-in at another account server or licence server. */
        const val ACCOUNT_URL_KEY = "neo.account.url"
        const val LICENCE_SERVER_URL_KEY = "neo.licence.url"

        fun settingOrDefault(key: String, default: String): URI = URI.create(SettingsRegistry.open().readText(key) ?: default)
    }
}
