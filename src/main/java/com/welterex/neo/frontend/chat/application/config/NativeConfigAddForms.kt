/*
 * Builds the add forms and detail editors that the native config settings UI shows, and turns
 * their submitted values into backend requests. Add forms from mcp and model go through form,
 * which sends one request and then refreshes the matching inventory. Detail editors from details
 * send a list of requests through applied, which also refreshes afterwards and turns any failure
 * into a localized message. The shared scope goes only to the add forms. The inventories map
 * decides which domain, if any, gets refreshed after a change.
 */
package com.welterex.neo.frontend.chat.application.config

import com.welterex.neo.failure.toFailure
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.platform.facade.workspace.SettingsDetails
import com.welterex.neo.platform.facade.workspace.SettingsField
import com.welterex.neo.platform.facade.workspace.SettingsFieldProblem
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItemDetail
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderStyle
import com.welterex.neo.ui.foundation.text.UiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Form definitions and form-to-domain-use-case translation for the native config module. */
internal class NativeConfigAddForms(
    private val scope: CoroutineScope,
    private val backend: BackendSession,
    private val inventories: Map<NativeConfigDomain, ChatInventory>,
    private val text: (UiText) -> String,
) {
    /**
     * Validation and request building for the MCP add form come from the same mcpFields,
     * mcpProblems and mcpRequest helpers that the MCP detail editor reuses.
     */
    fun mcp(): SettingsForm = form(
        domain = NativeConfigDomain.Mcp, title = of(text, "config.mcp.addTitle"),
        fields = mcpFields(text), validate = { mcpProblems(it, text) },
        request = { mcpRequest(it) },
    )

    /**
     * Only provider and MCP items have editable details. Rule and skill items always give null.
     */
    fun details(item: NativeConfigItem, styles: List<ProviderStyle>): SettingsDetails? = when (val detail = item.detail) {
        is NativeConfigItemDetail.Provider -> providerDetails(item, detail, styles)
        is NativeConfigItemDetail.Mcp -> mcpDetails(item, detail)
        is NativeConfigItemDetail.Rule, is NativeConfigItemDetail.Skill -> null
    }

    private fun providerDetails(
        item: NativeConfigItem,
        detail: NativeConfigItemDetail.Provider,
        styles: List<ProviderStyle>,
    ): SettingsDetails {
        // Missing style or base URL become empty strings. The map is kept so that providerRequests
        // can compare submitted values against what the form started with.
        val initial = mapOf("name" to item.name, "style" to detail.style?.value.orEmpty(), "baseUrl" to detail.baseUrl.orEmpty())
        // The model rows are converted once and used both as the table's starting rows and as the
        // baseline for providerRequests.
        val models = detail.models.map { modelValues(it) }
        val fields = listOf(
            SettingsField.Text("name", of(text, "config.field.name"), value = initial["name"]),
            SettingsField.Choice("style", of(text, "config.provider.style"), styles.map(ProviderStyle::value), of(text, "config.provider.styleComment"), value = initial["style"]),
            SettingsField.Text("baseUrl", of(text, "config.provider.baseUrl"), value = initial["baseUrl"]),
            SettingsField.Text("apiKey", of(text, "config.provider.apiKey"), of(text, "config.provider.apiKeyKeepComment")),
            SettingsField.Table("models", of(text, "config.provider.models"), modelColumns(text), models, of(text, "config.provider.modelsComment")),
        )
        // The apiKey field gets no starting value, so the user only types a key when they want to
        // replace it.
        return SettingsDetails(fields, isEditable(item), { providerDetailsProblems(it, text) }) { values ->
            applied(NativeConfigDomain.Providers, item.name) { providerRequests(item, initial, models, values) }
        }
    }

    private fun mcpDetails(item: NativeConfigItem, detail: NativeConfigItemDetail.Mcp): SettingsDetails? {
        // An MCP item with no endpoint has nothing to edit, so it gets no details at all.
        val endpoint = detail.endpoint ?: return null
        val initial = mcpValues(endpoint) + ("name" to item.name)
        // The layer field is dropped in edit mode. Fields whose ids have no entry in initial get a
        // null starting value.
        val fields = mcpFields(text).filterNot { it.id == "layer" }.map { field -> withInitial(field, initial[field.id]) }
        return SettingsDetails(fields, isEditable(item), { mcpProblems(it.texts, text) }) { values ->
            applied(NativeConfigDomain.Mcp, item.name) { mcpRequests(item, initial, values.texts) }
        }
    }

    /**
     * Returns null on success and a localized error text otherwise. Requests run in order and stop
     * at the first one that throws.
     */
    private suspend fun applied(domain: NativeConfigDomain, name: String, requests: () -> List<NativeConfigRequest>): String? = try {
        requests().forEach { backend.manageNativeConfig(it) }; null
    } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
        text(UiText.Resource("config.saveFailed", listOf(name, cause.toFailure().detail)))
    }.also { relist(domain) }

    /**
     * Does nothing for a domain with no inventory. Otherwise it suspends until the refresh
     * completes.
     */
    private suspend fun relist(domain: NativeConfigDomain) { inventories[domain]?.refreshQuietly()?.await() }

    /**
     * providers maps each choice label to the value sent in AddModels.
     */
    fun model(providers: Map<String, String>): SettingsForm {
        val limitComment = of(text, "config.model.limitComment")
        val fields = listOf(
            SettingsField.Choice("provider", of(text, "config.model.provider"), providers.keys.toList()),
            SettingsField.Text("name", of(text, "config.model.id"), of(text, "config.model.idComment")),
            SettingsField.Choice("image", of(text, "config.model.images"), listOf("No", "Yes")),
            SettingsField.Text("contextWindow", of(text, "config.model.contextWindow"), limitComment),
            SettingsField.Text("maxTokens", of(text, "config.model.maxTokens"), limitComment),
        )
        // getValue throws only if the chosen provider is not a key. The choice options are exactly
        // providers.keys, so any listed choice resolves.
        return form(
            domain = NativeConfigDomain.Providers, title = of(text, "config.model.addTitle"),
            fields = fields, validate = { modelProblems(it, text) },
            request = { values -> NativeConfigRequest.AddModels(providers.getValue(values.text("provider")), listOf(modelInputOf(values, "name"))) },
        )
    }

    private fun form(
        domain: NativeConfigDomain,
        title: String,
        fields: List<SettingsField>,
        validate: (Map<String, String>) -> List<SettingsFieldProblem>,
        request: (Map<String, String>) -> NativeConfigRequest,
    ): SettingsForm = NativeConfigAddForm(scope, title, fields, validate) { values ->
        backend.manageNativeConfig(request(values))
        // The refresh runs only after manageNativeConfig returns. If that call throws, the
        // exception goes to NativeConfigAddForm and the refresh is skipped.
        relist(domain)
    }
}
