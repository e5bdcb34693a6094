/*
 * Wraps the account-details repository, outbound link provider and plan catalog so account actions
 * can refresh data and resolve outbound addresses. reload touches both repositories, while visit
 * resolves an address and may speed up detail syncing.
 */
package com.welterex.neo.frontend.account.application.usecase

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.OutboundLinkProvider
import com.welterex.neo.account.OutboundPage
import com.welterex.neo.account.OutboundPlace
import com.welterex.neo.account.PlanCatalogRepository
import com.welterex.neo.account.PlanCatalogStatus

/**
 * Application layer: drives the account-details fetch and outbound-page navigation.
 */
class AccountDetailsUseCases(
    private val details: AccountDetailsRepository,
    private val links: OutboundLinkProvider,
    private val planCatalog: PlanCatalogRepository,
) {
    /** Refreshes the account details. */
    fun refresh() {
        details.refresh()
    }

    /** Reloads the account details and, independently, re-probes the plan catalog when it
     *  has failed. */
    fun reload() {
        details.reload()
        // Only a catalog whose status is Failed is reloaded; any other status leaves the catalog
        // as it is.
        if (planCatalog.status.value is PlanCatalogStatus.Failed) planCatalog.reload()
    }

    /** Returns the address of the outbound page for [place]. Every page except the plans page
     *  also starts the fast sync window for the account details. */
    fun visit(place: OutboundPlace): String {
        val page = links.link(place)
        // The link is resolved for every place, plans page included; only the fast window is
        // skipped when the place's page is SITE_PLANS.
        if (place.page != OutboundPage.SITE_PLANS) details.startFastWindow()
        return page.toString()
    }
}
