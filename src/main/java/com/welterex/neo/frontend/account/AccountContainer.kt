/*
 * Holds one assembled Account feature: the view model is public, while the observe use case,
 * offline-token entry manager and action use cases it was built from stay module-internal.
 */
package com.welterex.neo.frontend.account

import com.welterex.neo.frontend.account.application.service.OfflineTokenEntryManager
import com.welterex.neo.frontend.account.application.usecase.AccountActionUseCases
import com.welterex.neo.frontend.account.application.usecase.ObserveAccountUseCase
import com.welterex.neo.frontend.account.presentation.viewmodel.AccountViewModel

class AccountContainer internal constructor(
        val viewModel: AccountViewModel,
        internal val observe: ObserveAccountUseCase,
        internal val offlineEntry: OfflineTokenEntryManager,
        internal val actions: AccountActionUseCases,
)
