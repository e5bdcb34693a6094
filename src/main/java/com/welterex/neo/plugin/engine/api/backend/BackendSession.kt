/*
 * Declares what a caller can do with one backend session, identified by sessionId: attach an event
 * sink, send prompts, cancel all work or one keyed background task, answer permission and
 * elicitation requests by request id, and change config. Every call except attach suspends, and
 * only manageNativeConfig returns a result.
 */
package com.welterex.neo.plugin.engine.api.backend

import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.PermissionDecision
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult

interface BackendSession {
    val sessionId: BackendSessionId
    fun attach(sink: BackendEventSink)
    suspend fun prompt(prompt: Prompt)
    suspend fun cancel()
    suspend fun cancelBackgroundWork(key: BackgroundWorkKey)
    suspend fun answerPermission(requestId: String, decision: PermissionDecision)
    suspend fun answerElicitation(requestId: String, answer: ElicitationAnswer)
    suspend fun changeConfig(key: String, value: String)
    suspend fun manageNativeConfig(request: NativeConfigRequest): NativeConfigResult
    suspend fun close()
}
