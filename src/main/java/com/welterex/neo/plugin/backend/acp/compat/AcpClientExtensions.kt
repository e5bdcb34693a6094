/*
 * Extension methods (`_vendor/...` requests) over acp-core 0.14.0's client, which keeps its
 * JSON-RPC session private and offers no call for methods outside the schema.
 */
package com.welterex.neo.plugin.backend.acp.compat

import com.agentclientprotocol.sdk.client.AcpAsyncClient
import com.agentclientprotocol.sdk.json.TypeRef
import com.agentclientprotocol.sdk.spec.AcpSession
import reactor.core.publisher.Mono

private val sessionField = AcpAsyncClient::class.java.getDeclaredField("session").apply { isAccessible = true }

/** Sends the extension request [method] with [params]; the reply is read as [type]. */
fun <T : Any> AcpAsyncClient.sendExtRequest(method: String, params: Any?, type: TypeRef<T>): Mono<T> =
    (sessionField.get(this) as AcpSession).sendRequest(method, params, type)

/** Sends the extension request [method] with [params]; the reply is read as plain maps, lists and values. */
fun AcpAsyncClient.sendExtRequest(method: String, params: Any?): Mono<Any> =
    sendExtRequest(method, params, object : TypeRef<Any>() {})
