/*
 * At application start, publishes the account services into the context with fixed site, client
 * and endpoint settings, plus a device id, the packaged offline-token key map with its build date,
 * and a plan-policy JSON. The device id and plan policy are held as functions and only invoked
 * inside onStartApplication, so their sources are read at start, not at construction.
 */
package com.welterex.neo.account.bootstrap

import com.welterex.neo.account.core.links.OwnSites
import com.welterex.neo.account.core.publishAccountServices
import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.plugin.identity.DeviceIdentity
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
        sites = OwnSites(dashboard = URI.create("https://app.vendor.example/"), pricing = URI.create("https://vendor.example/pricing")),
        clientId = "vendor",
        clientVersion = "plugin-client",
        tokenEndpoint = URI.create("https://plugin.vendor.example/"),
        userinfoPath = "vendor-account",
        offlineCrlPath = "vendor-neo-plugin",
        deviceId = deviceId(),
        // "kid:hex" entries separated by commas
        keys = PackagedOfflineTokenKeys.keys.split(',').associate { entry ->
            entry.substringBefore(':').toInt() to HexFormat.of().parseHex(entry.substringAfter(':'))
        },
        keysBuildDate = LocalDate.parse(PackagedOfflineTokenKeys.buildDate),
        planPolicy = planPolicy(),
    )
}
