/*
 * Suspending no-op that returns Unit, for callers needing an empty action.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

private suspend fun noOpChatAction() = Unit
