/*
 * Builds outbound links to the account cabinet pages and the plans page. Each link carries fixed
 * attribution marks plus the medium given at construction and the place's content. link picks a
 * base URI by page, then replaces that base's query with the marks.
 */
package com.welterex.neo.account.core.links

import com.welterex.neo.account.OutboundLinkProvider
import com.welterex.neo.account.OutboundPage
import com.welterex.neo.account.OutboundPlace

import java.net.URI

/** Builds the account cabinet and plan page links with the `from`/`utm_*` attribution marks. */
internal class MarkedOutboundLinkProvider(
  sites: OwnSites,
  private val medium: String,
) : OutboundLinkProvider {
  private val accountUrl = sites.accountUrl
  private val plansPage = sites.plansPage

  init {
    require(accountUrl.isAbsolute && accountUrl.path.endsWith("/")) { "Account URL must be absolute and end with /" }
  }

  override fun link(place: OutboundPlace): URI {
    val base =
      when (place.page) {
        OutboundPage.CABINET_OVERVIEW -> accountUrl
        OutboundPage.CABINET_BILLING -> accountUrl.resolve("billing")
        OutboundPage.SITE_PLANS -> plansPage
      }
    val marks =
      listOf(
        FROM to IDE,
        UTM_SOURCE to IDE,
        UTM_MEDIUM to medium,
        UTM_CONTENT to place.content,
      )
    // The marks are joined without encoding, for example
    // from=ide&utm_source=ide&utm_medium=m&utm_content=c. Any query the base had is replaced.
    return base.withQuery(marks.joinToString("&") { (name, value) -> "$name=$value" })
  }

  /**
   * Passing null as the fragment drops any fragment from the base.
   */
  private fun URI.withQuery(query: String): URI = URI(scheme, authority, path, query, null)

  companion object {
    const val FROM = "from"
    const val UTM_SOURCE = "utm_source"
    const val UTM_MEDIUM = "utm_medium"
    const val UTM_CONTENT = "utm_content"
    const val IDE = "ide"
  }
}
