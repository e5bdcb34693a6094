/*
 * Narrows an untyped source flow to signed-in session statuses, forwarding each match to the
 * downstream collector in source order and dropping everything else.
 */
package com.welterex.neo.account.core.offline

import com.welterex.neo.account.SessionStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes on only the [SessionStatus.SignedIn] values of [source].
 */
public class SignedInFilterFlow(
    private val source: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                // Null and other status values fail the type check and are skipped silently.
                if (value is SessionStatus.SignedIn) collector.emit(value)
            }
        })
    }
}
