/*
 * Derives model-editing UI state from whichever chat runtime is active and sends edits and
 * add-model forms to that runtime's native config controller. When the active runtime changes,
 * flatMapLatest drops the old runtime's flows and switches to the new one. Callers must keep
 * collecting keepProvidersLoaded, which suspends, so that provider requests are made. addModel
 * reads providers from state, so it does nothing until that state holds providers.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.presentation.mapper.modelEditUiState
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.presentation.state.ModelEditUiState
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class ModelEditViewModel(
    cs: CoroutineScope,
    private val runtimeBinding: ChatRuntimeBinding,
    private val showForm: (SettingsForm) -> Unit = {},
) {
    // Null while there is no active runtime, controller or provider listing; stateIn with Eagerly
    // starts collecting in cs at once.
    val state: StateFlow<ModelEditUiState?> =
        runtimeBinding.active
            .flatMapLatest { runtime ->
                val controller = runtime?.managedSession?.nativeConfig
                val listing = controller?.providers
                if (controller == null || listing == null) {
                    flowOf(null)
                } else {
                    combine(listing.state, controller.state, ::modelEditUiState)
                }
            }
            .stateIn(cs, SharingStarted.Eagerly, null)

    // Requests the provider inventory whenever the active runtime or its provider config changes.
    suspend fun keepProvidersLoaded() {
        runtimeBinding.active
            .flatMapLatest { runtime ->
                if (runtime == null) {
                    flowOf(ProvidersKey(null, null))
                } else {
                    // A new key appears only for a new runtime or a new Providers change count, so
                    // other chat updates trigger no request; for example, a count going from 3 to
                    // 4 requests again.
                    runtime.chat.projection.map { chat ->
                        ProvidersKey(runtime, chat.chat.nativeConfigChanges[NativeConfigDomain.Providers])
                    }
                }
            }
            .distinctUntilChanged()
            .collect { (runtime, _) ->
                runtime?.managedSession?.nativeConfig?.providers?.request()
            }
    }

    // Does nothing when no runtime or controller is active.
    fun change(change: ConfigChange) {
        runtimeBinding.active.value?.managedSession?.nativeConfig?.change(change)
    }

    fun addModel() {
        val forms = runtimeBinding.active.value?.managedSession?.nativeConfig?.addForms ?: return
        val providers = state.value?.providers.orEmpty()
        // If two providers share a name, the last one's id wins.
        val providerUuidByName = providers.associate { it.name to it.id }
        // Shows no form when state is null or lists no providers.
        if (providerUuidByName.isEmpty()) return
        showForm(forms.model(providerUuidByName))
    }

    // Data-class equality is what distinctUntilChanged compares.
    private data class ProvidersKey(
        val runtime: ChatRuntime?,
        val changes: Int?,
    )
}
