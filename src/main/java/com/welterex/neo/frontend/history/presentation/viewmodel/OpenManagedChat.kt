/*
 * Opens the managed session in the tool window held by the view model's places, passing a callback
 * that calls activate.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession

internal suspend fun openManagedChat(viewModel: HistoryViewModel, managed: ManagedChatSession): ChatPlace =
    viewModel.places.open(managed, viewModel.places.toolWindow) { binding, session -> binding.activate(session) }
