/*
 * Each entry pairs a content tag with a landing page, and OutboundLinkProvider turns an entry into
 * a URI.
 */
package com.welterex.neo.account

/** Outbound links in the app, each with its content tag and landing page. */
enum class OutboundPlace(val content: String, val page: OutboundPage) {
    /**
     * Sign-in and plan-change links land on the same page as CABINET_OVERVIEW but keep their own
     * tags.
     */
    AFTER_SIGN_IN("after-sign-in", OutboundPage.CABINET_OVERVIEW),
    CABINET_OVERVIEW("cabinet-overview", OutboundPage.CABINET_OVERVIEW),
    CABINET_BILLING("cabinet-billing", OutboundPage.CABINET_BILLING),
    ACCESS_CHANGE_PLAN("access-change-plan", OutboundPage.CABINET_OVERVIEW),
    /**
     * Onboarding entries reuse the billing and plans pages under their own onboarding tags.
     */
    ONBOARDING_BILLING("onboarding-billing", OutboundPage.CABINET_BILLING),
    ONBOARDING_PLANS("onboarding-plans", OutboundPage.SITE_PLANS),
    ACCOUNT_PLANS("account-plans", OutboundPage.SITE_PLANS),
}
