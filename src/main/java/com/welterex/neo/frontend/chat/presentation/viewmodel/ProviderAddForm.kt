/*
 * Drives a settings form for adding a provider: field edits go into a value map, check() probes
 * the provider with those values, and the model ids it returns become toggleable choices that
 * submit() sends back as an AddProvider request. Both backend calls go through settledStyle(),
 * which blocks them while fields have problems, while a call is running, or when the id is a
 * built-in one. Each call runs in its own coroutine via run(), which sets the working flag and
 * turns failures into the form's problem text. A successful probe records its base URL, and any
 * later edit clears that URL and the choices, so submit() needs a fresh check.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.toFailure
import com.welterex.neo.frontend.chat.application.config.apiKeyOf
import com.welterex.neo.frontend.chat.application.config.baseUrlProblem
import com.welterex.neo.frontend.chat.application.config.of
import com.welterex.neo.platform.facade.workspace.SettingsChoice
import com.welterex.neo.platform.facade.workspace.SettingsField
import com.welterex.neo.platform.facade.workspace.SettingsFieldProblem
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.platform.facade.workspace.SettingsFormState
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.nativeconfig.ModelInput
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderStyle
import com.welterex.neo.ui.foundation.text.UiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The add-provider form: id, API style, base URL, and API key → a check
 * against the provider's own model list → the models to enable → commit.
 *
 * Editing a field clears a stale check result, so the commit only uses a list
 * that was checked against the values it is committing with.
 */
class ProviderAddForm(
    parent: CoroutineScope,
    private val backend: BackendSession,
    private val styles: List<ProviderStyle>,
    private val builtinProviderIds: () -> Set<String>,
    private val text: (UiText) -> String,
    private val onAdded: () -> Unit,
) : SettingsForm {
    /**
     * A child of the parent's job with supervisor semantics, so one failed launch does not cancel
     * later ones, and cancelling the parent or calling close() stops them all.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))

    /**
     * Preselects the first style so the choice field starts valid; with no styles the map starts
     * empty.
     */
    private val values = MutableStateFlow(
        styles.firstOrNull()?.let { mapOf("style" to it.id) }.orEmpty(),
    )

    private val mutableState = MutableStateFlow(SettingsFormState())
    override val state: StateFlow<SettingsFormState> = mutableState.asStateFlow()

    /**
     * The base URL the probe reported; the commit writes exactly this URL
     * rather than the live field.
     */
    private var probedBaseUrl: String? = null

    override val title: String = text.of("config.provider.addTitle")

    override val fields: List<SettingsField> = buildList {
        add(SettingsField.Text(ID, text.of("config.provider.id"), text.of("config.provider.idComment")))
        if (styles.isNotEmpty()) {
            add(
                SettingsField.Choice(
                    id = "style",
                    label = text.of("config.provider.style"),
                    options = styles.map { it.id },
                    comment = text.of("config.provider.styleComment"),
                ),
            )
        }
        add(SettingsField.Text("baseUrl", text.of("config.provider.baseUrl"), text.of("config.provider.baseUrlComment")))
        add(SettingsField.Text("apiKey", text.of("config.provider.apiKey"), text.of("config.provider.apiKeyComment")))
    }

    override val checkLabel: String = text.of("config.provider.check")

    override fun edit(fieldId: String, value: String) {
        // Re-sending an unchanged value returns here, so it cannot wipe a valid probe result.
        if (values.value[fieldId] == value) return
        values.update { it + (fieldId to value) }
        // Anything the user changed invalidates "known to work".
        if (mutableState.value.choices.isNotEmpty() || mutableState.value.problem != null) {
            probedBaseUrl = null
            mutableState.update { it.copy(choices = emptyList(), problem = null) }
        }
    }

    override fun problems(): List<SettingsFieldProblem> {
        val current = values.value
        return buildList {
            // A missing key counts as blank, so an id that was never edited is flagged.
            if ((current[ID] ?: "").isBlank()) add(SettingsFieldProblem(ID, text.of("config.provider.noId")))
            if (styleOf(current) == null) add(SettingsFieldProblem("style", text.of("config.provider.noStyle")))
            // The URL is trimmed before validation, so surrounding spaces are not reported.
            baseUrlProblem((current["baseUrl"] ?: "").trim(), text)?.let(::add)
        }
    }

    override fun check() {
        val style = settledStyle() ?: return
        val current = values.value
        // This resolves to the private run below, not the standard-library scope function, so the
        // probe runs in a launched coroutine.
        run {
            val result = backend.manageNativeConfig(
                NativeConfigRequest.ProbeProvider(
                    style = style,
                    baseUrl = (current["baseUrl"] ?: "").trim(),
                    apiKey = apiKeyOf((current["apiKey"] ?: "").trim()),
                ),
            )
            // Any non-probe result throws; run catches it and shows its detail as the form
            // problem.
            when (result) {
                is NativeConfigResult.Probed -> if (values.value == current) probed(result)
                is NativeConfigResult.Listing, is NativeConfigResult.Changed ->
                    throw FailureException(Failure.Unknown("The agent answered a probe with a non-probe result"))
            }
        }
    }

    /**
     * Only choices whose id matches are toggled, and any problem is cleared, such as the no-models
     * message from submit.
     */
    override fun choose(choiceId: String, chosen: Boolean) {
        mutableState.update { current ->
            current.copy(
                choices = current.choices.map { if (it.id == choiceId) it.copy(chosen = chosen) else it },
                problem = null,
            )
        }
    }

    override fun submit() {
        // Like check, this returns without a message when fields have problems or a call is
        // running.
        val style = settledStyle() ?: return
        // The probed URL, never the live field.
        val baseUrl = probedBaseUrl ?: return
        // Ids keep the order the probe returned them in.
        val enabled = mutableState.value.choices.filter { it.chosen }.map { it.id }
        if (enabled.isEmpty()) {
            mutableState.update { it.copy(problem = text.of("config.provider.noModels")) }
            return
        }
        val current = values.value
        run {
            backend.manageNativeConfig(
                NativeConfigRequest.AddProvider(
                    providerId = (current[ID] ?: "").trim(),
                    style = style,
                    baseUrl = baseUrl,
                    // Exactly the ids the probe returned and the user kept
                    // on; they carry no overrides.
                    models = enabled.map { ModelInput(id = it) },
                    apiKey = apiKeyOf((current["apiKey"] ?: "").trim()),
                ),
            )
            // Reached only if the backend call returns; if it throws, neither onAdded nor
            // added=true happens and the failure detail becomes the problem.
            onAdded()
            mutableState.update { it.copy(done = true) }
        }
    }

    /**
     * Cancelling mid-call rethrows in run, so the working flag is never reset after close.
     */
    override fun close() = scope.cancel()

    /**
     * Apply a probe result. Fails closed: a probe that found nothing leaves
     * the choice list empty with an explanation.
     */
    internal fun probed(result: NativeConfigResult.Probed) {
        // Recorded even when no models were found, so a later submit reaches the empty-selection
        // check and reports noModels.
        probedBaseUrl = result.baseUrl
        if (result.modelIds.isEmpty()) {
            mutableState.update { it.copy(choices = emptyList(), problem = text.of("config.provider.noModelsFound")) }
            return
        }
        // Every found model starts enabled; the user opts models out.
        val choices = result.modelIds.map { SettingsChoice(id = it, chosen = true) }
        mutableState.update { it.copy(choices = choices, problem = null) }
    }

    /**
     * The style the user is committing to, or null when a check or commit
     * cannot run yet — because the settings are incomplete, the id belongs to
     * a built-in provider, or a run is already in flight. Both actions go
     * through here, so they demand the same settings.
     */
    private fun settledStyle(): ProviderStyle? {
        // The working check stops a second call from launching while one is in flight.
        if (problems().isNotEmpty() || mutableState.value.working) return null
        val id = (values.value[ID] ?: "").trim()
        // The trimmed id is compared, so " openai " matches a built-in "openai".
        if (id in builtinProviderIds()) {
            mutableState.update { it.copy(problem = text(UiText.Resource("config.provider.builtinId", listOf(id)))) }
            return null
        }
        return styleOf(values.value)
    }

    private fun run(call: suspend () -> Unit) {
        // Set before launching, so a second call made right after this one sees working=true.
        mutableState.update { it.copy(working = true, problem = null) }
        scope.launch {
            val failure = try {
                call()
                null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: FailureException) {
                // Failures thrown by the call, including the non-probe result in check, surface as
                // their own detail text.
                error.failure.detail
            } catch (error: Exception) {
                error.toFailure().detail
            }
            // On success failure is null, so a problem set inside the call survives: after a probe
            // with no models, noModelsFound stays visible.
            mutableState.update { it.copy(working = false, problem = failure ?: it.problem) }
        }
    }

    /**
     * Returns null when no style is stored or the stored value matches no known style.
     */
    private fun styleOf(current: Map<String, String>): ProviderStyle? =
        styles.firstOrNull { it.id == current["style"] }

    companion object {
        /**
         * Serves as both the field id and the key in the value map.
         */
        const val ID = "id"
    }
}
