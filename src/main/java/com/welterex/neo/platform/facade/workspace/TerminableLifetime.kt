package com.welterex.neo.platform.facade.workspace

/**
 * A [Lifetime] with explicit termination. The owner of the lifetime calls [terminate];
 * components receive the read-only [Lifetime].
 */
interface TerminableLifetime : Lifetime {
    /** Terminate the lifetime. */
    fun terminate()
}
