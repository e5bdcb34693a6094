/*
 * Builds the native config controller for one backend session. inventory wraps a backend list
 * request for one domain in a ChatInventory. create chooses the inventories for the requested
 * domains, always listing providers afresh. It then shares that map with the document add
 * controllers, the add forms and the controller itself.
 */
package com.welterex.neo.frontend.chat.application.config

import com.welterex.neo.failure.Failure
import com.welterex.neo.frontend.chat.application.port.ToolPathNavigator
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.NativeConfigItems
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderStyle
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.coroutines.CoroutineScope

/**
 * Assembles one [NativeConfigController] for the domains one backend can serve.
 */
internal class NativeConfigControllerFactory(
  private val scope: CoroutineScope,
  private val backend: BackendSession,
  private val toolPathNavigator: ToolPathNavigator?,
  private val resolveText: (UiText) -> String,
) {

  /** The inventory of one domain, listed from the backend. */
  fun inventory(domain: NativeConfigDomain): ChatInventory =
    ChatInventory(scope) { list(domain) }

  /**
   * Only a Listing reply is a valid answer to ListItems; a Changed or Probed reply becomes an
   * Unavailable inventory with an Unknown failure that names the reply.
   */
  private suspend fun list(domain: NativeConfigDomain): Inventory =
    when (
      val reply = backend.manageNativeConfig(NativeConfigRequest.ListItems(domain))
    ) {
      is NativeConfigResult.Listing -> NativeConfigItems(domain, reply.items, reply.problems)
      is NativeConfigResult.Changed, is NativeConfigResult.Probed ->
        Inventory.Unavailable(Failure.Unknown("The agent answered a list with $reply"))
    }

  /**
   * The controller for the given domains; null when there are none.
   *
   * The providers inventory is listed afresh and replaces any listed one.
   */
  fun create(
    domains: Set<NativeConfigDomain>,
    styles: List<ProviderStyle>,
    listed: Map<NativeConfigDomain, ChatInventory>,
  ): NativeConfigController? {
    // No domains means no controller, and nothing is listed.
    if (domains.isEmpty()) return null

    val providers = NativeConfigDomain.Providers.takeIf { it in domains }?.let(::inventory)
    // In map plus the right side wins, so a fresh providers inventory replaces a listed one. For
    // example, listed {Rules, Providers} with domains {Providers, Skills} gives {Providers:
    // fresh}.
    val inventories = (listed + listOfNotNull(providers?.let { NativeConfigDomain.Providers to it }))
      .filterKeys { it in domains }
    // Only Rules and Skills get a document add controller. Its inventory is null when that domain
    // was not in listed.
    val documents = listOf(NativeConfigDomain.Rules, NativeConfigDomain.Skills)
      .filter { it in domains }
      .associateWith {
        DocumentAddController(scope, it, backend, inventories[it], toolPathNavigator)
      }

    // The same inventories map goes to the controller and the add forms, so both see the same
    // providers listing.
    return NativeConfigController(
      scope,
      domains,
      backend,
      inventories,
      styles,
      NativeConfigAddForms(scope, backend, inventories, resolveText),
      documents,
      resolveText,
    )
  }
}
