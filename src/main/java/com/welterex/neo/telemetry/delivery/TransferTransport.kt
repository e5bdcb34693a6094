/*
 * Sends one gzipped body per call and returns Taken, Refused or Failed as its answer.
 */
package com.welterex.neo.telemetry.delivery

/**
 * Ships one gzipped body and reports the endpoint's answer.
 *
 * [close] releases the transport's resources.
 */
interface TransferTransport : AutoCloseable {
    fun send(gzippedBody: ByteArray): TransferAnswer
    override fun close()
}
