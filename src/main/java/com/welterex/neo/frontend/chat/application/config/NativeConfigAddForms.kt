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
import com.welterex.neo.platform.facade.workspace.SettingsColumn
import com.welterex.neo.platform.facade.workspace.SettingsFieldCondition
import com.welterex.neo.platform.facade.workspace.SettingsValues
import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.ItemOrigin
import com.welterex.neo.plugin.engine.api.nativeconfig.McpEndpoint
import com.welterex.neo.plugin.engine.api.nativeconfig.McpRemoteKind
import com.welterex.neo.plugin.engine.api.nativeconfig.McpTransport
import com.welterex.neo.plugin.engine.api.nativeconfig.McpTransportKind
import com.welterex.neo.plugin.engine.api.nativeconfig.ModelInput
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderApiKey
import java.net.URI

/** Form definitions and form-to-domain-use-case translation for the native config module. */
class NativeConfigAddForms(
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
        domain = NativeConfigDomain.Mcp, title = text.of("config.mcp.addTitle"),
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
        val initial = mapOf("name" to item.name, "style" to detail.style?.id.orEmpty(), "baseUrl" to detail.baseUrl.orEmpty())
        // The model rows are converted once and used both as the table's starting rows and as the
        // baseline for providerRequests.
        val models = detail.models.map { modelValues(it) }
        val fields = listOf(
            SettingsField.Text("name", text.of("config.field.name"), initial = initial["name"]),
            SettingsField.Choice("style", text.of("config.provider.style"), styles.map(ProviderStyle::id), text.of("config.provider.styleComment"), initial = initial["style"]),
            SettingsField.Text("baseUrl", text.of("config.provider.baseUrl"), initial = initial["baseUrl"]),
            SettingsField.Text("apiKey", text.of("config.provider.apiKey"), text.of("config.provider.apiKeyKeepComment")),
            SettingsField.Table("models", text.of("config.provider.models"), modelColumns(text), models, text.of("config.provider.modelsComment")),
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
        val fields = mcpFields(text).filterNot { it.id == "layer" }.map { field -> field.withInitial(initial[field.id]) }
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
        val limitComment = text.of("config.model.limitComment")
        val fields = listOf(
            SettingsField.Choice("provider", text.of("config.model.provider"), providers.keys.toList()),
            SettingsField.Text("name", text.of("config.model.id"), text.of("config.model.idComment")),
            SettingsField.Choice("image", text.of("config.model.images"), listOf("No", "Yes")),
            SettingsField.Text("contextWindow", text.of("config.model.contextWindow"), limitComment),
            SettingsField.Text("maxTokens", text.of("config.model.maxTokens"), limitComment),
        )
        // getValue throws only if the chosen provider is not a key. The choice options are exactly
        // providers.keys, so any listed choice resolves.
        return form(
            domain = NativeConfigDomain.Providers, title = text.of("config.model.addTitle"),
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

/*
 * Defines, prefills, validates and turns into native config requests the settings forms for adding
 * or editing MCP servers, providers and models. Form values are plain string maps keyed by the
 * constants below and read through text, so a missing key reads as an empty string. For an edit,
 * the map used to prefill the form is compared with the submitted values. An unchanged name yields
 * update requests that carry only changed fields, and a changed name yields a full add under the
 * new name followed by a remove of the old id. Semicolon-separated key/value entries and quoted
 * argument lines are parsed by entries and splitArguments.
 */
/**
 * Field ids serve as form value keys and as ids of fields, columns and problems, so validators and
 * request builders find values under these same strings.
 */
const val NAME = "name"
const val TRANSPORT = "transport"
const val COMMAND = "command"
const val ARGS = "args"
const val ENV = "env"
const val URL = "url"
const val HEADERS = "headers"
const val BEARER_TOKEN_ENV = "bearerTokenEnv"
const val LAYER = "layer"
const val PROVIDER = "provider"
const val IMAGE = "image"
const val CONTEXT_WINDOW = "contextWindow"
const val MAX_TOKENS = "maxTokens"
/**
 * Choice labels are compared with submitted values, so they must match the options offered by
 * mcpFields and modelColumns exactly.
 */
const val STDIO = "stdio"
const val HTTP = "HTTP"
const val SSE = "SSE"
const val PROJECT = "Project"
const val GLOBAL = "Global"
const val YES = "Yes"
const val NO = "No"
const val REASONING = "reasoning"
const val DEFAULT_REASONING = "Default"
const val MODELS = "models"
const val MODEL_ID = "id"
const val STYLE = "style"
const val BASE_URL = "baseUrl"
const val API_KEY = "apiKey"

private const val CLEARED = 0 // sent for a changed limit that isn't a number, such as a cleared field
private const val CLEARED_REASONING = "" // sent for a reasoning changed back to DEFAULT_REASONING
private const val ENTRY_SEPARATOR = ';'
/**
 * The first option, DEFAULT_REASONING, is turned into a null reasoning by modelInputOf and into
 * CLEARED_REASONING by modelUpdate.
 */
private val REASONING_OPTIONS = listOf(DEFAULT_REASONING, "off", "minimal", "low", "medium", "high", "xhigh", "max")
/**
 * apiKeyOf reads a key written as "env:NAME" as the environment variable NAME.
 */
private const val ENV_PREFIX = "env:"
private val HTTP_SCHEMES = setOf("http", "https")
/**
 * mcpFields attaches these to fields that apply only while the transport field holds stdio, or one
 * of HTTP and SSE.
 */
private val STDIO_ONLY = SettingsFieldCondition(TRANSPORT, setOf(STDIO))
private val REMOTE_ONLY = SettingsFieldCondition(TRANSPORT, setOf(HTTP, SSE))

/** Removable MCP servers with an endpoint and removable providers with a style and base URL can be edited. */
internal fun isEditable(item: NativeConfigItem): Boolean =
    item.removable && when (val detail = item.detail) {
        is NativeConfigItemDetail.Mcp -> detail.endpoint != null
        is NativeConfigItemDetail.Provider -> detail.style != null && detail.baseUrl != null
        is NativeConfigItemDetail.Rule, is NativeConfigItemDetail.Skill -> false
    }

/** Turns an edited provider form into requests; [models] are the rows the form started with. */
fun providerRequests(
    item: NativeConfigItem,
    initial: Map<String, String>,
    models: List<Map<String, String>>,
    values: SettingsValues,
): List<NativeConfigRequest> {
    val fields = values.texts
    // If the submitted values hold no models table, the starting rows are used, so no model
    // requests come from the table.
    val modelRows = values.tables[MODELS] ?: models
    val oldName = item.id
    // A rename is sent as an add under the new name plus a remove of the old item.
    if (fields.text(NAME) != initial.text(NAME)) {
        // The add carries every current field and all model rows, not only the changed ones, and
        // it comes before the remove in the list.
        return listOf(
            NativeConfigRequest.AddProvider(
                providerId = fields.text(NAME),
                style = ProviderStyle(fields.text(STYLE)),
                baseUrl = fields.text(BASE_URL),
                models = modelRows.map(::modelInputOf),
                apiKey = apiKeyOf(fields.text(API_KEY)),
            ),
            NativeConfigRequest.Remove(NativeConfigDomain.Providers, oldName),
        )
    }
    // Rows are keyed by model id, and a later row overwrites an earlier one with the same id.
    // Example: before {a, b}, after {b, c} gives RemoveModels [a], AddModels [c], and an
    // UpdateModel for b only if its row changed.
    val before = models.associateBy { it.text(MODEL_ID) }
    val after = modelRows.associateBy { it.text(MODEL_ID) }
    // Nulls are dropped, so an unchanged form yields an empty list; the order is provider update,
    // removals, additions, then per-model updates.
    return listOfNotNull(
        providerUpdate(oldName, initial, fields),
        (before.keys - after.keys).toList().takeIf { it.isNotEmpty() }
            ?.let { NativeConfigRequest.RemoveModels(oldName, it) },
        modelRows.filter { it[MODEL_ID].orEmpty() !in before }.map(::modelInputOf)
            .takeIf { it.isNotEmpty() }?.let { NativeConfigRequest.AddModels(oldName, it) },
    ) + after.mapNotNull { (id, row) -> before[id]?.let { modelUpdate(oldName, id, it, row) } }
}

fun mcpRequests(item: NativeConfigItem, initial: Map<String, String>, values: Map<String, String>): List<NativeConfigRequest> {
    // The layer comes from the item's origin, not from the form's layer field, and it is applied
    // to both the update and the re-add on rename.
    val layer = if (item.origin == ItemOrigin.Project) ConfigLayer.Project else ConfigLayer.Global
    if (values.text(NAME) == initial.text(NAME)) {
        // mcpUpdate returns null when nothing changed, which leaves the list empty.
        return listOfNotNull(mcpUpdate(item.id, initial, values)?.copy(layer = layer))
    }
    return listOf(
        mcpRequest(values).copy(layer = layer),
        NativeConfigRequest.Remove(NativeConfigDomain.Mcp, item.id),
    )
}

internal fun providerDetailsProblems(values: SettingsValues, text: (UiText) -> String): List<SettingsFieldProblem> = buildList {
    addAll(nameProblems(values.texts, text))
    baseUrlProblem(values.texts.text(BASE_URL), text)?.let { add(it) }
    // A missing models table counts as no rows, which raises no row problem.
    val rows = values.tables[MODELS] ?: emptyList()
    // Every model row needs an id and valid limits.
    if (rows.any { it.text(MODEL_ID).isEmpty() } || rows.any { limitProblems(it, text).isNotEmpty() }) {
        add(SettingsFieldProblem(MODELS, text.of("config.problem.modelRows")))
    }
}

/**
 * Limits that do not parse become null, and image is true only for exactly "Yes"; idField lets a
 * caller read the id from another key.
 */
internal fun modelInputOf(row: Map<String, String>, idField: String = MODEL_ID) = ModelInput(
    id = row.text(idField),
    image = row[IMAGE] == YES,
    contextWindow = row.text(CONTEXT_WINDOW).toIntOrNull(),
    maxTokens = row.text(MAX_TOKENS).toIntOrNull(),
    // "Default" is the label for no reasoning override.
    reasoning = row.text(REASONING).takeIf { it.isNotEmpty() && it != DEFAULT_REASONING },
)

/**
 * This produces the row strings that modelInputOf reads back: null limits become empty strings and
 * a null or false image becomes "No".
 */
internal fun modelValues(model: ModelInput) = mapOf(
    MODEL_ID to model.id,
    REASONING to (model.reasoning ?: DEFAULT_REASONING),
    IMAGE to if (model.image == true) YES else NO,
    CONTEXT_WINDOW to (model.contextWindow?.toString() ?: ""),
    MAX_TOKENS to (model.maxTokens?.toString() ?: ""),
)

fun modelUpdate(
    providerId: String,
    modelId: String,
    initial: Map<String, String>,
    values: Map<String, String>,
): NativeConfigRequest.UpdateModel? {
    // The result is the new text only when it differs from the initial text; null means the field
    // is left as it is.
    fun changed(field: String) = values.text(field).takeIf { it != initial.text(field) }
    val req = NativeConfigRequest.UpdateModel(
        providerId, modelId,
        // "Default" is the label for no reasoning override; switching to it clears the override.
        reasoning = changed(REASONING)?.let { if (it == DEFAULT_REASONING) CLEARED_REASONING else it },
        image = changed(IMAGE)?.let { it == YES },
        contextWindow = changed(CONTEXT_WINDOW)?.let { it.toIntOrNull() ?: CLEARED },
        maxTokens = changed(MAX_TOKENS)?.let { it.toIntOrNull() ?: CLEARED },
    )
    // An UpdateModel holding only the two ids is the "nothing changed" value, so in that case null
    // is returned.
    return req.takeIf { it != NativeConfigRequest.UpdateModel(providerId, modelId) }
}

fun baseUrlProblem(value: String, text: (UiText) -> String): SettingsFieldProblem? {
    val uri = runCatching { URI(value) }.getOrNull()
    return when {
        value.isEmpty() -> SettingsFieldProblem(BASE_URL, text.of("config.problem.required"))
        uri?.scheme?.lowercase() !in HTTP_SCHEMES || uri?.host.isNullOrBlank() ->
            SettingsFieldProblem(BASE_URL, text.of("config.problem.badBaseUrl"))
        else -> null
    }
}

/**
 * Example: "env:MY_KEY" gives Env("MY_KEY"), "abc" gives Literal("abc"), and "" gives null, which
 * means no auth.
 */
fun apiKeyOf(key: String): ProviderApiKey? = when {
    key.isEmpty() -> null
    key.startsWith(ENV_PREFIX) -> ProviderApiKey.Env(key.removePrefix(ENV_PREFIX))
    else -> ProviderApiKey.Literal(key)
}

/**
 * Prefill values for an edit form; headers and env are not included, so those fields start empty.
 */
internal fun mcpValues(endpoint: McpEndpoint): Map<String, String> = when (endpoint) {
    is McpEndpoint.Stdio -> mapOf(
        TRANSPORT to STDIO,
        COMMAND to endpoint.command,
        // Quote arguments containing whitespace so splitArguments reads each back as one argument.
        ARGS to endpoint.args.joinToString(" ") { if (it.any(Char::isWhitespace)) "\"$it\"" else it },
    )
    is McpEndpoint.Remote -> mapOf(
        TRANSPORT to if (endpoint.kind == McpRemoteKind.Sse) SSE else HTTP,
        URL to endpoint.url,
        BEARER_TOKEN_ENV to (endpoint.bearerTokenEnv ?: ""),
    )
}

/** Switching the transport sends every field of the new transport; otherwise only changed fields are sent.
 *  Headers and env entries are always sent when present. */
fun mcpUpdate(id: String, initial: Map<String, String>, values: Map<String, String>): NativeConfigRequest.UpdateMcp? {
    // When switched is true, field returns every value, including unchanged ones, so the new
    // transport gets a complete set.
    val switched = values[TRANSPORT] != initial[TRANSPORT]
    fun field(name: String) = values.text(name).takeIf { switched || it != initial.text(name) }
    // Any transport value other than HTTP or SSE, including a missing one, takes the stdio branch.
    val req = if (values[TRANSPORT] == HTTP || values[TRANSPORT] == SSE) {
        NativeConfigRequest.UpdateMcp(
            id,
            transport = field(TRANSPORT)?.let { if (it == SSE) McpTransportKind.Sse else McpTransportKind.Http },
            url = field(URL),
            headers = entries(values.text(HEADERS), ':').toMap().takeIf { it.isNotEmpty() },
            // A cleared variable is sent as "" to remove it; a new transport leaves an empty one out.
            bearerTokenEnv = field(BEARER_TOKEN_ENV)?.takeIf { !switched || it.isNotEmpty() },
        )
    } else {
        NativeConfigRequest.UpdateMcp(
            id,
            transport = field(TRANSPORT)?.let { McpTransportKind.Stdio },
            command = field(COMMAND),
            args = field(ARGS)?.let(::splitArguments),
            env = entries(values.text(ENV), '=').toMap().takeIf { it.isNotEmpty() },
        )
    }
    // As in modelUpdate, a request with only the id means nothing changed, and null is returned.
    return req.takeIf { it != NativeConfigRequest.UpdateMcp(id) }
}

fun providerUpdate(id: String, initial: Map<String, String>, values: Map<String, String>): NativeConfigRequest.UpdateProvider? {
    // An empty new style is not sent; auth is rebuilt from the current key text every time, so any
    // filled-in key alone makes the request non-empty.
    fun changed(field: String) = values.text(field).takeIf { it != initial.text(field) }
    val req = NativeConfigRequest.UpdateProvider(
        id,
        style = changed(STYLE)?.takeIf { it.isNotEmpty() }?.let(::ProviderStyle),
        baseUrl = changed(BASE_URL),
        apiKey = apiKeyOf(values.text(API_KEY)),
    )
    return req.takeIf { it != NativeConfigRequest.UpdateProvider(id) }
}

/** Sets the field's initial value; tables have none. */
internal fun SettingsField.withInitial(value: String?): SettingsField = when (this) {
    is SettingsField.Text -> copy(initial = value)
    is SettingsField.Choice -> copy(initial = value)
    is SettingsField.Table -> this
}

fun mcpRequest(values: Map<String, String>): NativeConfigRequest.AddMcp {
    // Unlike mcpUpdate, this always fills every field of the chosen transport, and headers or env
    // may be empty maps.
    val transport = when (values[TRANSPORT]) {
        HTTP, SSE -> McpTransport.Remote(
            if (values[TRANSPORT] == SSE) McpRemoteKind.Sse else McpRemoteKind.Http,
            values.text(URL),
            entries(values.text(HEADERS), ':').toMap(),
            values.text(BEARER_TOKEN_ENV).takeIf { it.isNotEmpty() },
        )
        else -> McpTransport.Stdio(
            values.text(COMMAND),
            splitArguments(values.text(ARGS)),
            entries(values.text(ENV), '=').toMap(),
        )
    }
    // The layer comes from the form's layer field through layerOf; the last argument is passed as
    // null.
    return NativeConfigRequest.AddMcp(values.text(NAME), layerOf(values), transport, null)
}

/**
 * A URL is required for HTTP and SSE, and a command for every other transport value.
 */
internal fun mcpProblems(values: Map<String, String>, text: (UiText) -> String): List<SettingsFieldProblem> = buildList {
    addAll(nameProblems(values, text))
    val remote = values[TRANSPORT] == HTTP || values[TRANSPORT] == SSE
    if (remote && values.text(URL).isEmpty()) {
        add(SettingsFieldProblem(URL, text.of("config.problem.required")))
    }
    if (!remote && values.text(COMMAND).isEmpty()) {
        add(SettingsFieldProblem(COMMAND, text.of("config.problem.required")))
    }
    // Env and header entries are checked whatever the transport. Example: "A=1; B" fails, because
    // "B" has no '=', so substringBefore returns "" for its key.
    if (entries(values.text(ENV), '=').any { it.first.isEmpty() }) {
        add(SettingsFieldProblem(ENV, text.of("config.problem.envEntry")))
    }
    if (entries(values.text(HEADERS), ':').any { it.first.isEmpty() }) {
        add(SettingsFieldProblem(HEADERS, text.of("config.problem.headerEntry")))
    }
}

/**
 * A missing or empty name is required by the MCP, provider and model forms alike.
 */
private fun nameProblems(values: Map<String, String>, text: (UiText) -> String): List<SettingsFieldProblem> =
    if (values.text(NAME).isEmpty()) listOf(SettingsFieldProblem(NAME, text.of("config.problem.required")))
    else emptyList()

internal fun modelProblems(values: Map<String, String>, text: (UiText) -> String): List<SettingsFieldProblem> = buildList {
    addAll(nameProblems(values, text))
    // The standalone model form also needs a provider, which a provider's models table does not.
    if (values.text(PROVIDER).isEmpty()) {
        add(SettingsFieldProblem(PROVIDER, text.of("config.problem.required")))
    }
    addAll(limitProblems(values, text))
}

/** A filled-in limit must be a non-negative whole number. */
private fun limitProblems(values: Map<String, String>, text: (UiText) -> String): List<SettingsFieldProblem> =
    listOf(CONTEXT_WINDOW, MAX_TOKENS).mapNotNull { id ->
        val value = values.text(id)
        // Example: "" and "128000" pass; "-5" is below zero; "12k" and "99999999999" fail
        // toIntOrNull and read as -1.
        if (value.isNotEmpty() && (value.toIntOrNull() ?: -1) < 0) {
            SettingsFieldProblem(id, text.of("config.problem.notANumber"))
        } else {
            null
        }
    }

/**
 * The key is wrapped as a UiText.Resource and resolved with the given function.
 */
fun ((UiText) -> String).of(key: String): String = this(UiText.Resource(key))

/** Parses `key<separator>value` entries separated by semicolons; blank entries are skipped. */
private fun entries(line: String, separator: Char): List<Pair<String, String>> =
    line.split(ENTRY_SEPARATOR)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { entry -> entry.substringBefore(separator, "").trim() to entry.substringAfter(separator).trim() }

private fun layerOf(values: Map<String, String>): ConfigLayer =
    if (values[LAYER] == GLOBAL) ConfigLayer.Global else ConfigLayer.Project

/**
 * Because of the empty default, an absent key and an empty value compare equal in every changed
 * check.
 */
internal fun Map<String, String>.text(id: String): String = this[id] ?: ""

/** Splits a command line into arguments separated by unquoted whitespace, with double or single quotes to keep
 *  a space inside one argument. */
fun splitArguments(line: String): List<String> {
    // started marks that a word has begun, so an empty quoted pair still yields an argument.
    // Example: -p "a b" '' gives ["-p", "a b", ""], and a"b c" gives ["ab c"].
    val words = ArrayList<String>()
    val word = StringBuilder()
    var quote: Char? = null
    var started = false
    for (c in line) {
        when {
            // Inside quotes only the same quote character closes them; the other one is kept as a
            // literal character.
            quote != null && c == quote -> quote = null
            quote != null -> word.append(c)
            c == '"' || c == '\'' -> { quote = c; started = true }
            // Since started resets after a push, a run of spaces ends only one word and adds no
            // empty arguments.
            c.isWhitespace() -> if (started) { words += word.toString(); word.clear(); started = false }
            else -> { word.append(c); started = true }
        }
    }
    // The last word is flushed here, including the text after an unclosed quote.
    if (started) words += word.toString()
    return words
}

/**
 * Reasoning and image cells offer fixed option lists, whose values modelInputOf reads; the two
 * limits are numeric.
 */
internal fun modelColumns(text: (UiText) -> String): List<SettingsColumn> = listOf(
    SettingsColumn(MODEL_ID, text.of("config.column.modelId")),
    SettingsColumn(REASONING, text.of("config.column.reasoning"), REASONING_OPTIONS),
    SettingsColumn(IMAGE, text.of("config.column.images"), listOf(NO, YES)),
    SettingsColumn(CONTEXT_WINDOW, text.of("config.column.contextWindow"), numeric = true),
    SettingsColumn(MAX_TOKENS, text.of("config.column.maxOutput"), numeric = true),
)

/**
 * The conditions on the stdio and remote fields keep only one transport's fields in use; the layer
 * choice is read by layerOf when adding.
 */
internal fun mcpFields(text: (UiText) -> String): List<SettingsField> = listOf(
    SettingsField.Text(NAME, text.of("config.field.name")),
    SettingsField.Choice(TRANSPORT, text.of("config.mcp.protocol"), listOf(STDIO, HTTP, SSE)),
    SettingsField.Text(COMMAND, text.of("config.mcp.command"), text.of("config.mcp.commandComment"), STDIO_ONLY),
    SettingsField.Text(ARGS, text.of("config.mcp.args"), text.of("config.mcp.argsComment"), STDIO_ONLY),
    SettingsField.Text(ENV, text.of("config.mcp.env"), text.of("config.mcp.envComment"), STDIO_ONLY),
    SettingsField.Text(URL, text.of("config.mcp.url"), text.of("config.mcp.urlComment"), REMOTE_ONLY),
    SettingsField.Text(HEADERS, text.of("config.mcp.headers"), text.of("config.mcp.headersComment"), REMOTE_ONLY),
    SettingsField.Text(
        BEARER_TOKEN_ENV,
        text.of("config.mcp.tokenVariable"),
        text.of("config.mcp.tokenVariableComment"),
        REMOTE_ONLY,
    ),
    SettingsField.Choice(LAYER, text.of("config.mcp.scope"), listOf(PROJECT, GLOBAL)),
)
