/*
 * Callable wrapper that activates a binding for an open managed chat session by handing the
 * session straight to the binding.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding

internal class OpenChatActivation {
	suspend operator fun invoke(
		binding: ChatRuntimeBinding,
		session: ManagedChatSession
	) {
		binding.activateOpen(session)
	}
}
