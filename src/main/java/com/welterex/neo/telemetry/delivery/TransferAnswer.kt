package com.welterex.neo.telemetry.delivery

/** The endpoint's answer to a sent transfer. */
sealed interface TransferAnswer {
    /** The endpoint took the transfer. */
    data object Taken : TransferAnswer

    /**
     * The endpoint answered, but said no, with its [statusCode] and [answer].
     */
    data class Refused(val statusCode: Int, val answer: String) : TransferAnswer

    /** No answer at all; [reason] says why. */
    data class Failed(val reason: String) : TransferAnswer
}
