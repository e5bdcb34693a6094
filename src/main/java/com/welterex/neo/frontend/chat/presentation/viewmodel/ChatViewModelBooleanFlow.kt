/*
 * Adapts an untyped upstream flow into a Boolean flow by collecting it through a BooleanCollector
 * wrapped around the caller's collector.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelBooleanFlow(
    private val upstream: Flow<Any?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(BooleanCollector(collector))
}
