/*
 * Wraps a Failure as an unchecked exception whose message is its detail.
 */
package com.welterex.neo.failure

class FailureException
    @JvmOverloads
    constructor(
        val failure: Failure,
        cause: Throwable? = null,
    ) : RuntimeException(failure.detail, cause)
