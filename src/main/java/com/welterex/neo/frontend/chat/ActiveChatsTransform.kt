/*
 * Feeds a collector the active chat id sets of a given binding list, suspending for as long as
 * that combined flow runs; bindings added to the list later are not watched.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.plugin.engine.core.ChatId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class ActiveChatsTransform {
	suspend operator fun invoke(
		collector: FlowCollector<Set<ChatId>>,
		bindings: List<ChatRuntimeBinding>
	): Unit =
		collector.emitAll(
			ActiveChatIdsFlow(
				flowArray = bindings.map(ChatRuntimeBinding::active).toTypedArray()
			)
		)
}
