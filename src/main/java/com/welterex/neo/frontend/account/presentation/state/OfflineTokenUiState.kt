package com.welterex.neo.frontend.account.presentation.state

/**
 * The offline token card: the device's machine code, the stored-token status panel and the paste
 * form. [codeCopied] marks that the machine code has been copied.
 */
data class OfflineTokenUiState(
    val machineCode: String,
    val token: StoredOfflineTokenUiState,
    val paste: OfflineTokenPasteUiState,
    /** True once the machine code has been copied. */
    val codeCopied: Boolean = false,
)
