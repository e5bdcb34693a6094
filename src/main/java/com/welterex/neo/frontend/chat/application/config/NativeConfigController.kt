/*
 * Tracks config edits sent to a backend session and publishes their progress as one state flow.
 * change() marks a change's key InFlight and raises its domain's in-flight count in one atomic
 * step, and records the requested enabled value for SetEnabled. It then launches a coroutine in
 * the given scope that sends the request, keeps progress visible for at least a second, and
 * refreshes the domain's inventory unless the change failed. Last, it settles the status and
 * lowers the count. All state is written only through update or getAndUpdate, so concurrent
 * changes do not overwrite each other's writes.
 */
package com.welterex.neo.frontend.chat.application.config

import com.welterex.neo.failure.toFailure
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChangeStatus
import com.welterex.neo.frontend.chat.domain.model.config.NativeConfigEditState
import com.welterex.neo.frontend.chat.domain.model.config.toRequest
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.frontend.language.UiBundle
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.nativeconfig.ApplicationState
import com.welterex.neo.plugin.engine.api.nativeconfig.ItemOrigin
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderStyle
import com.welterex.neo.ui.foundation.text.UiLanguage
import com.welterex.neo.ui.foundation.text.UiText
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the writable half of the native config overview: the session's
 * inventories, add forms, and document flows, plus the in-flight state of
 * edits against them.
 */
class NativeConfigController(
    private val scope: CoroutineScope,
    val domains: Set<NativeConfigDomain>,
    internal val backend: BackendSession,
    private val inventories: Map<NativeConfigDomain, ChatInventory> = emptyMap(),
    val providerStyles: List<ProviderStyle> = emptyList(),
    val addForms: NativeConfigAddForms? = null,
    val documentAdds: Map<NativeConfigDomain, DocumentAddController> = emptyMap(),
    internal val text: (UiText) -> String = { UiBundle.resolve(it, UiLanguage.English) },
) {
    private val mutableState = MutableStateFlow(NativeConfigEditState())
    val state: StateFlow<NativeConfigEditState> = mutableState.asStateFlow()

    /** Raw provider inventory. */
    val providers: ChatInventory?
        get() = inventories[NativeConfigDomain.Providers]

    // Returns null for a domain with no inventory passed in, even when that domain is in domains.
    fun inventory(domain: NativeConfigDomain): ChatInventory? = inventories[domain]

    /** Names of the built-in providers in the provider inventory. */
    fun builtinProviderNames(): Set<String> =
        providers?.state?.value?.nativeItems.orEmpty()
            .filter { it.origin == ItemOrigin.Builtin }
            .map { it.name }
            .toSet()

    /**
     * Apply [change], unless its domain is not handled here or a change with
     * the same key is already in flight.
     */
    fun change(change: ConfigChange) {
        // Changes for unhandled domains are dropped without touching state.
        if (change.domain !in domains) return

        // The status and the domain's in-flight count change in one atomic
        // update, so a second change with the same key is ignored.
        val previous = mutableState.getAndUpdate { current ->
            if (current.statuses[change.key] == ConfigChangeStatus.InFlight) current
            else current.copy(
                statuses = current.statuses + (change.key to ConfigChangeStatus.InFlight),
                changesInFlight = current.changesInFlight.counted(change.domain, 1),
            )
        }
        // When the key was already InFlight, the update above returned the state unchanged, so
        // nothing was counted and nothing more is done.
        if (previous.statuses[change.key] == ConfigChangeStatus.InFlight) return

        // The requested value is recorded before the coroutine starts, so it is visible while the
        // change is in flight.
        ask(change)
        scope.launch {
            // Progress shows for at least MINIMUM_PROGRESS, however fast the reply.
            val outcome = coroutineScope {
                val shown = launch { delay(MINIMUM_PROGRESS) }
                // join waits out whatever remains of the delay. A reply after 0.2s settles at 1s,
                // and a reply after 3s settles at once.
                apply(change).also { shown.join() }
            }
            if (outcome is ConfigChangeStatus.Failed) {
                // On failure the pending request is dropped, whatever the change kind.
                forget(change)
                refuseRemoval(change)
            } else {
                // The domain's inventory catches up before the status settles.
                if (change is ConfigChange.Remove) forget(change)
                // A domain without an inventory skips the refresh. Otherwise the status waits
                // until the refresh completes.
                inventories[change.domain]?.refreshQuietly()?.await()
            }
            // The status settles before the count drops. A domain whose count reaches zero
            // therefore has final statuses for its changes.
            settle(change.key, outcome)
            mutableState.update { it.copy(changesInFlight = it.changesInFlight.counted(change.domain, -1)) }
        }
    }

    // Absent domains count as 0, and the map keeps only positive counts. For example, a count of 1
    // with delta -1 gives 0, and the domain is removed rather than stored as 0.
    private fun Map<NativeConfigDomain, Int>.counted(domain: NativeConfigDomain, delta: Int): Map<NativeConfigDomain, Int> {
        val count = (this[domain] ?: 0) + delta
        return if (count > 0) this + (domain to count) else this - domain
    }

    private fun ask(change: ConfigChange) {
        // Only SetEnabled carries a requested value. Other changes leave requested unchanged.
        if (change is ConfigChange.SetEnabled) {
            mutableState.update { it.copy(requested = it.requested + (change.id to change.enabled)) }
        }
    }

    /** Record that the backend refused a removal. */
    private fun refuseRemoval(change: ConfigChange) {
        if (change is ConfigChange.Remove) {
            // removalRefused only grows here. Nothing in this class clears an id from it.
            mutableState.update { it.copy(removalRefused = it.removalRefused + change.id) }
        }
    }

    /** Drop the pending request for the item the change targets. */
    private fun forget(change: ConfigChange) {
        // RemoveModel returns early and leaves requested unchanged.
        val id = when (change) {
            is ConfigChange.SetEnabled -> change.id
            is ConfigChange.Remove -> change.id
            is ConfigChange.RemoveModel -> return
        }
        mutableState.update { it.copy(requested = it.requested - id) }
    }

    /**
     * Sends [change] to the backend. Applied while this session's application
     * of it is not yet in the applied state, Failed with the error when the
     * request threw, and null otherwise.
     */
    private suspend fun apply(change: ConfigChange): ConfigChangeStatus? =
        try {
            (backend.manageNativeConfig(change.toRequest()) as? NativeConfigResult.Changed)
                ?.applications
                // Only this session's application is reported.
                ?.firstOrNull { it.sessionId == backend.sessionId.value }
                ?.takeIf { it.state != ApplicationState.Applied }
                ?.let(ConfigChangeStatus::Applied)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the launching coroutine is cancelled instead of the
            // change being recorded as Failed.
            throw error
        } catch (error: Exception) {
            // Any other exception becomes a Failed status, which change() uses to choose the
            // failure path.
            ConfigChangeStatus.Failed(error.toFailure())
        }

    private fun settle(key: String, outcome: ConfigChangeStatus?) {
        // A null outcome removes the key, so the change no longer has any status. Applied or
        // Failed replaces InFlight.
        mutableState.update { current ->
            current.copy(statuses = if (outcome == null) current.statuses - key else current.statuses + (key to outcome))
        }
    }

    private companion object {
        /** Shortest time a change shows as in progress. */
        val MINIMUM_PROGRESS = 1.seconds
    }
}
