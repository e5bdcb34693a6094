/*
 * Passes each title on and replaces null with the manager's new-chat title, so downstream receives
 * only non-null strings.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import kotlinx.coroutines.flow.FlowCollector

class TitleDefaultCollector(
    private val collector: FlowCollector<String>,
    private val manager: ChatTabManager,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        // newChatTitle is invoked again for each null and is not cached.
        val title = value ?: manager.newChatTitle.invoke()
        collector.emit(title)
    }
}
