/*
 * Turns raw account-server HTTP answers into decoded values, or into a FailureException carrying
 * AccountServerUnavailable. Callers unwrap the answer with receivedOrThrow, check its status, then
 * decode it with decodeOrThrow using the shared serverGson instance.
 */
@file:JvmName("AccountServerAnswersKt")

package com.welterex.neo.account.core

import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.http.HttpAnswer
import com.google.gson.Gson
import com.google.gson.JsonParseException

fun unavailable(detail: String): FailureException =
    FailureException(AccountFailures.AccountServerUnavailable(detail))

fun HttpAnswer.receivedOrThrow(): HttpAnswer.Received = when (this) {
    is HttpAnswer.Received -> this
    is HttpAnswer.NotReceived ->
        throw FailureException(AccountFailures.AccountServerUnavailable(cause.message ?: "No connection"), cause)
}

/**
 * A null payload is treated as unreadable, just like a broken one.
 */
fun <T> decodeOrThrow(body: String, type: Class<T>, what: String): T {
    val unreadable = { error: Throwable? ->
        FailureException(AccountFailures.AccountServerUnavailable("The $what answer cannot be read"), error)
    }
    // A JsonParseException and a null result end in the same failure; only the parse error is kept
    // as the cause.
    return (try {
        serverGson.fromJson(body, type)
    } catch (error: JsonParseException) {
        throw unreadable(error)
    }) ?: throw unreadable(null)
}

val serverGson: Gson = Gson()
