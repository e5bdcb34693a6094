/*
 * Emits the list's first element if it is non-null, while an empty list or a null first element
 * emits nothing.
 */
package com.welterex.neo.frontend.chat

import kotlinx.coroutines.flow.FlowCollector

class ChatPlaceManagerFirstNotNullCollector<T : Any>(
    private val downstream: FlowCollector<T>,
) : FlowCollector<List<T?>> {
    override suspend fun emit(value: List<T?>) {
        value.firstOrNull()?.let { nonNull -> downstream.emit(nonNull) }
    }
}
