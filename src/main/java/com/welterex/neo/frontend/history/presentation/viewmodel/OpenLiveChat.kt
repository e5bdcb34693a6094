/*
 * Opens the session in the places' tool window and returns the place, with no activate callback.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession

internal suspend fun openLiveChat(viewModel: HistoryViewModel, managed: ManagedChatSession): ChatPlace =
    viewModel.places.open(managed, viewModel.places.toolWindow)
