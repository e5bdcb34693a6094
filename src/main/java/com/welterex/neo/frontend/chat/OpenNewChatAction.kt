/*
 * Callable action that opens a new chat through the place's view model.
 */
package com.welterex.neo.frontend.chat

internal class OpenNewChatAction(private val place: ChatPlace) {
	suspend operator fun invoke() {
		place.viewModel.openNewChat()
	}
}
