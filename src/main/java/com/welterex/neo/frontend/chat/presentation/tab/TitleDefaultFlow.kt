/*
 * Wraps a nullable title flow so that TitleDefaultCollector turns every null into the manager's
 * new-chat title.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TitleDefaultFlow(
    private val upstream: Flow<String?>,
    private val manager: ChatTabManager,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TitleDefaultCollector(collector, manager))
    }
}
