/*
 * Turns the nullable runtime flows of chat bindings into one flow of chat id sets, which is
 * rebuilt from each binding's latest runtime whenever any of them changes.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.plugin.engine.core.ChatId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/** Combines the active runtimes of all bindings into the set of their chat ids, skipping bindings without a runtime. */
class ActiveChatIdsFlow(
	private val flowArray: Array<out Flow<ChatRuntime?>>,
): Flow<Set<ChatId>> {
	override suspend fun collect(
		collector: FlowCollector<Set<ChatId>>
	) {
		// Nothing is emitted until every binding has reported either a runtime or null.
		combine(flowArray.asIterable()) { actives ->
			actives.mapNotNullTo(linkedSetOf<ChatId>()) {
				it?.chatId
			}
		}.collect(collector)
	}
}
