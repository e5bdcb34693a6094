/*
 * Holds what the user is doing with the offline token on the account screen: the paste in
 * progress and its outcome, whether the machine code was copied and whether the guide is open.
 * Pastes and removals run on the given scope against the published OfflineTokenManager; a change
 * of the signed-in account starts the entry afresh.
 */
package com.welterex.neo.frontend.account.application.service

import com.welterex.neo.account.OfflineTokenManager
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.frontend.account.domain.model.OfflineGuide
import com.welterex.neo.frontend.account.domain.model.OfflineTokenEntry
import com.welterex.neo.frontend.account.domain.model.OfflineTokenPasteStatus
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The offline-token entry of the account screen; without a token manager there is nothing to enter. */
class OfflineTokenEntryManager(
    private val scope: CoroutineScope,
    private val offlineTokens: OfflineTokenManager?,
    session: StateFlow<SessionStatus>,
) {
    private val mutableState = MutableStateFlow(OfflineTokenEntry())
    val state: StateFlow<OfflineTokenEntry> = mutableState.asStateFlow()

    init {
        scope.launch {
            session.map { (it as? SessionStatus.SignedIn)?.user }.distinctUntilChanged().drop(1)
                .collect { mutableState.value = OfflineTokenEntry() }
        }
    }

    fun machineCode(): String? = offlineTokens?.machineCode

    fun codeCopied() = mutableState.update { it.copy(codeCopied = true) }

    /** Opens or closes the guide; only an available guide has steps to show. */
    fun toggleGuide(guide: OfflineGuide?) {
        if (guide == OfflineGuide.Available) mutableState.update { it.copy(guideExpanded = !it.guideExpanded) }
    }

    /** Checks the pasted [text]; [editId] names the edit of the paste box the outcome answers. */
    fun paste(text: String, editId: UUID?) {
        val tokens = offlineTokens ?: return
        mutableState.update { it.copy(paste = OfflineTokenPasteStatus.Verifying) }
        scope.launch {
            val outcome = when (val status = tokens.paste(text)) {
                is OfflineTokenStatus.Valid -> OfflineTokenPasteStatus.Applied(editId)
                is OfflineTokenStatus.Rejected -> OfflineTokenPasteStatus.Rejected(status.reason)
                OfflineTokenStatus.None -> OfflineTokenPasteStatus.Idle
            }
            mutableState.update { it.copy(paste = outcome) }
        }
    }

    fun remove() {
        val tokens = offlineTokens ?: return
        scope.launch {
            tokens.remove()
            mutableState.update { it.copy(paste = OfflineTokenPasteStatus.Idle) }
        }
    }
}
