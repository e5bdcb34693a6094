/*
 * Builds the account screen's UI state from an AccountSnapshot and an OfflineTokenEntry. The
 * snapshot supplies session, details, plans, offline slot and offline guide. The entry supplies
 * paste progress, the copied flag and guide expansion. Date and zone come from the mapping
 * context, and each part of the state is mapped by its own function.
 */
package com.welterex.neo.frontend.account.presentation.mapper

import com.welterex.neo.frontend.account.application.usecase.AccountMappingContext
import com.welterex.neo.frontend.account.application.usecase.AccountSnapshot
import com.welterex.neo.frontend.account.domain.model.OfflineTokenEntry
import com.welterex.neo.frontend.account.domain.model.OfflineTokenPasteStatus
import com.welterex.neo.frontend.account.presentation.state.AccountContentUiState
import com.welterex.neo.frontend.account.presentation.state.AccountUiState
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenPasteUiState
import com.welterex.neo.frontend.account.presentation.state.OfflineTokenUiState

/**
 * Maps an [AccountSnapshot] to the account UI state, using the [context] for date and zone dependent values.
 */
fun accountUiState(
    snapshot: AccountSnapshot,
    context: AccountMappingContext,
    entry: OfflineTokenEntry,
    sessionExpiredNotice: Boolean,
): AccountUiState =
    AccountUiState(
        content = accountContentUiState(snapshot, context),
        offline = offlineTokenUiState(snapshot, context, entry),
        sessionExpiredNotice = sessionExpiredNotice,
        plans = plansUiStatus(snapshot),
        offlineGuide = snapshot.offlineGuide?.toUiState(expanded = entry.guideExpanded),
    )

/**
 * Only the zone from the context is passed on, and the plan title is null when the snapshot has no
 * current plan.
 */
fun accountContentUiState(
    snapshot: AccountSnapshot,
    context: AccountMappingContext,
): AccountContentUiState =
    accountContentUiState(snapshot.session, snapshot.details, snapshot.currentPlan?.title, context.zone)

/**
 * The context's today value is handed to the stored token mapping, while paste progress and the
 * copied flag come from the entry, not the snapshot.
 */
fun offlineTokenUiState(
    snapshot: AccountSnapshot,
    context: AccountMappingContext,
    entry: OfflineTokenEntry,
): OfflineTokenUiState? {
    // No offline state when the snapshot carries no machine code and token.
    val offlineSlot = snapshot.offline ?: return null
    return OfflineTokenUiState(
        machineCode = offlineSlot.machineCode,
        token = storedOfflineTokenUiState(offlineSlot.token, context.today),
        paste = when (val paste = entry.paste) {
            // Each paste status maps to the matching UI status: Applied keeps its editId, and a
            // Rejected reason is turned into a message with rejectionMessage.
            OfflineTokenPasteStatus.Idle -> OfflineTokenPasteUiState.Idle
            OfflineTokenPasteStatus.Verifying -> OfflineTokenPasteUiState.Verifying
            is OfflineTokenPasteStatus.Applied -> OfflineTokenPasteUiState.Applied(paste.editId)
            is OfflineTokenPasteStatus.Rejected -> OfflineTokenPasteUiState.Rejected(rejectionMessage(paste.reason))
        },
        codeCopied = entry.codeCopied,
    )
}
