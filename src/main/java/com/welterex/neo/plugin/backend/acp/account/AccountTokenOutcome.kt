package com.welterex.neo.plugin.backend.acp.account

import com.welterex.neo.failure.AcpFailures

/**
 * The signal returned when the host tries to give a plugin's stored account tokens to a connected
 * agent.
 */
public sealed interface AccountTokenOutcome {
    /** The agent accepted the tokens; it is signed in to the account service. */
    public data object SignedIn : AccountTokenOutcome

    /** The agent did not accept the tokens, or it serves another account service than the plugin. */
    public data class Refused(val failure: AcpFailures) : AccountTokenOutcome
}
