/*
 * Wraps a detail in an UpdateCheckUnavailable failure exception and caps metadata length at 8 *
 * 1024 * 1024, i.e. 8,388,608.
 */
package com.welterex.neo.plugin.agent.managed.runtime.update

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.ManagedAgentFailures

internal fun unavailable(detail: String): FailureException =
    FailureException(ManagedAgentFailures.UpdateCheckUnavailable(detail))

internal const val MAX_METADATA_LENGTH = 8 * 1024 * 1024
