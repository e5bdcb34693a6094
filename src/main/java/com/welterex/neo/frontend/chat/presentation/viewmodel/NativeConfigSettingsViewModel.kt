/*
 * Shows one backend's native configuration (providers by default, or MCP servers) as a
 * master-details settings page. It takes the config controller from the open session whose
 * configuration matches the backend id. It then merges that controller's inventory state with its
 * edit state into rows, a loading message or an unavailable message. Construction starts eager
 * sharing and requests the inventory whenever the controller changes. The page wires removal, add
 * forms, details and refresh back to whichever controller is current, and every action does
 * nothing while no matching session is open.
 *
 * Builds the native-configuration settings pieces: an add-provider form bound to a controller, and
 * view models for the Providers and MCP pages. The two view models differ only in their
 * NativeConfigDomain; both share one fixed string identifier and resolve text through the language
 * store.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.application.config.NativeConfigController
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChangeStatus
import com.welterex.neo.frontend.chat.domain.model.config.NativeConfigEditState
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.language.UiBundle
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.workspace.SettingsDetails
import com.welterex.neo.platform.facade.workspace.SettingsEntriesState
import com.welterex.neo.platform.facade.workspace.SettingsEntry
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.platform.facade.workspace.SettingsMasterDetailsPage
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItemDetail
import com.welterex.neo.ui.foundation.text.UiLanguage
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class NativeConfigSettingsViewModel(
    private val cs: CoroutineScope,
    backendId: String,
    sessions: ChatSessionService,
    private val domain: NativeConfigDomain = NativeConfigDomain.Providers,
    private val resolveText: (UiText) -> String = { UiBundle.resolve(it, UiLanguage.English) },
) {
    // Null while no open session has this backend id; distinctUntilChanged stops an unchanged
    // controller from triggering a new inventory request or a state switch each time the session
    // list changes.
    private val controller: StateFlow<NativeConfigController?> = sessions.openSessions.map { open ->
        open.firstOrNull { it.configuration.backendId == backendId }?.nativeConfig
    }.distinctUntilChanged().stateIn(cs, SharingStarted.Eagerly, null)

    // Chooses the offline, missing and loading text keys, so every domain other than Mcp shows the
    // provider texts.
    private val keys = if (domain == NativeConfigDomain.Mcp) McpKeys else ProviderKeys

    // flatMapLatest drops the previous controller's flows when it changes; no controller gives the
    // offline text, and a controller without an inventory for this domain gives the missing text.
    val state: StateFlow<SettingsEntriesState> = controller.flatMapLatest { current ->
        val entries = current?.inventory(domain)
        if (current == null || entries == null) flowOf(unavailable(current))
        else combine(entries.state, current.state) { inventory, edit -> entriesState(inventory, edit) }
    }.stateIn(cs, SharingStarted.Eagerly, SettingsEntriesState.Unavailable(text(keys.offline)))

    init {
        // Requests the inventory once for each distinct non-null controller, for as long as cs is
        // active.
        cs.launch { controller.collect { it?.inventory(domain)?.request() } }
    }

    fun page(id: String, displayName: String): SettingsMasterDetailsPage =
        SettingsMasterDetailsPage(id, displayName, state, ::remove, ::addForm, ::details, ::open)

    // Refreshes the current inventory when the page opens; with no controller or inventory nothing
    // happens.
    fun open() { controller.value?.inventory(domain)?.refreshQuietly() }

    // Null when there is no controller, when the current inventory rows hold no item with this id,
    // or when the controller has no add forms.
    fun details(entryId: String): SettingsDetails? {
        val current = controller.value ?: return null
        val item = current.items().firstOrNull { it.id == entryId } ?: return null
        return current.addForms?.details(item, current.providerStyles)
    }

    fun remove(entryId: String) { controller.value?.change(ConfigChange.Remove(domain, entryId)) }

    fun addForm(): SettingsForm? {
        val current = controller.value ?: return null
        return if (domain == NativeConfigDomain.Mcp) current.addForms?.mcp() else current.providerAddForm(cs)
    }

    // Reads the inventory's current snapshot, so an absent inventory or state yields an empty
    // list.
    private fun NativeConfigController.items(): List<NativeConfigItem> =
        inventory(domain)?.state?.value?.nativeItems.orEmpty()

    private fun unavailable(controller: NativeConfigController?): SettingsEntriesState =
        if (controller == null) SettingsEntriesState.Unavailable(text(keys.offline))
        else SettingsEntriesState.Unavailable(text(keys.missing))

    // Loading and Unavailable still produce empty rows with a message, so the list layout stays;
    // only NotSupported turns the page unavailable, and loaded rows carry the first failed
    // removal's detail.
    private fun entriesState(inventory: InventoryState, edit: NativeConfigEditState): SettingsEntriesState = when (inventory) {
        InventoryState.Loading -> SettingsEntriesState.Rows(emptyList(), text(keys.loading))
        InventoryState.NotSupported -> SettingsEntriesState.Unavailable(text(keys.missing))
        is InventoryState.Rows -> SettingsEntriesState.Rows(inventory.nativeItems.map { it.entryState() }, edit.failedRemoval())
        is InventoryState.Unavailable -> SettingsEntriesState.Rows(emptyList(), inventory.failure.detail)
    }

    // Summary text: provider model ids joined, e.g. models a and b give "a, b"; an MCP runtime
    // state name, or empty without a runtime; rules and skills stay blank.
    private fun NativeConfigItem.entryState() = SettingsEntry(id, name, when (val detail = detail) {
        is NativeConfigItemDetail.Provider -> detail.models.joinToString(MODEL_SEPARATOR) { it.id }
        is NativeConfigItemDetail.Mcp -> detail.runtime?.state?.name.orEmpty()
        is NativeConfigItemDetail.Rule, is NativeConfigItemDetail.Skill -> ""
    }, removable)

    // Only the first Failed status in the map's iteration order is shown; null when nothing
    // failed.
    private fun NativeConfigEditState.failedRemoval(): String? =
        statuses.values.filterIsInstance<ConfigChangeStatus.Failed>().firstOrNull()?.failure?.detail

    private fun text(key: String): String = resolveText(UiText.Resource(key))

    private class SettingsKeys(val offline: String, val missing: String, val loading: String)

    private companion object {
        val ProviderKeys = SettingsKeys("config.settings.providers.offline", "config.settings.providers.missing", "config.settings.providers.loading")
        val McpKeys = SettingsKeys("config.settings.mcp.offline", "config.settings.mcp.missing", "config.settings.mcp.loading")
        const val MODEL_SEPARATOR = ", "
    }
}

fun NativeConfigController.providerAddForm(scope: CoroutineScope): SettingsForm? {
    // Without a provider listing there is nothing to refresh after a save, so callers get null and
    // no form.
    val listing = providers ?: return null
    // builtinProviderIds is a bound function reference, so the form reads the controller's names
    // each time it calls it.
    return ProviderAddForm(
        parent = scope,
        backend = backend,
        styles = providerStyles,
        builtinProviderIds = ::builtinProviderNames,
        text = text,
        onAdded = { listing.refreshQuietly() },
    )
}

/**
 * The Providers page.
 */
fun providerSettingsViewModel(
    scope: CoroutineScope,
    sessions: ChatSessionService,
    languages: UiLanguageStore,
): NativeConfigSettingsViewModel =
    NativeConfigSettingsViewModel(
        scope, "explyt-agent", sessions, NativeConfigDomain.Providers, languages::resolve,
    )

/** The MCP servers page. */
fun mcpSettingsViewModel(
    scope: CoroutineScope,
    sessions: ChatSessionService,
    languages: UiLanguageStore,
): NativeConfigSettingsViewModel =
    NativeConfigSettingsViewModel(
        scope, "explyt-agent", sessions, NativeConfigDomain.Mcp, languages::resolve,
    )

// IDs of the two native-configuration settings pages.
const val PROVIDER_SETTINGS_PAGE_ID: String = "providers"
const val MCP_SETTINGS_PAGE_ID: String      = "mcp"
