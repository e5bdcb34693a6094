/*
 * Flow collector that stops autoretry on each emitted projector and skips null emissions.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjector

private object StopAutoretryCollector : kotlinx.coroutines.flow.FlowCollector<ChatProjector?> {
    override suspend fun emit(value: ChatProjector?) {
        value?.stopAutoretry()
    }
}
