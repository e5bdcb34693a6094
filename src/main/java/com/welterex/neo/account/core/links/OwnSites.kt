package com.welterex.neo.account.core.links

import java.net.URI

/** The sites the links lead to: the account cabinet and the plans page. */
data class OwnSites(
  val accountUrl: URI,
  val plansPage: URI,
)
