/*
 * Several OutboundPlace entries share each page and differ only in their content tag.
 */
package com.welterex.neo.account

/** The landing page behind an outbound link. */
enum class OutboundPage {
    CABINET_OVERVIEW,
    CABINET_BILLING,
    SITE_PLANS,
}
