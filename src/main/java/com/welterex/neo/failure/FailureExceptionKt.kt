/*
 * Recovers a wrapped Failure, or else builds Unknown from message, class name or empty text.
 */
@file:JvmName("FailureExceptionKt")

package com.welterex.neo.failure

fun Throwable.toFailure(): Failure = (this as? FailureException)?.failure ?: Failure.Unknown(message ?: this::class.simpleName ?: "")
