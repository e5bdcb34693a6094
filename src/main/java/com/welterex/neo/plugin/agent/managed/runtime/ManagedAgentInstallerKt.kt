/*
 * Helpers for the agent installer: an HTTPS check on bootstrap URLs, and per AgentInstallPhase a
 * failure message, a progress label and a progress fraction.
 */
@file:JvmName("ManagedAgentInstallerKt")

package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.failure.AgentInstallPhase
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.ManagedAgentFailures

import java.net.URI

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}

/** Resolves [fileName] against [base], which must be an HTTPS URL with a host. */
internal fun bootstrapUrl(base: URI, fileName: String): URI {
    // host is null for URIs without an authority, such as "https:file", so those are refused too.
    if (base.scheme != "https" || base.host.isNullOrBlank()) {
        throw FailureException(ManagedAgentFailures.InvalidInstallation("Bootstrap URL must use HTTPS"))
    }
    return URI("${base.toString().trimEnd('/')}/$fileName")
}

/**
 * One fixed failure message for each phase, with no per-error detail.
 */
internal fun AgentInstallPhase.failureDetail(): String = when (this) {
    AgentInstallPhase.BOOTSTRAP -> "Agent installer could not prepare its runtime"
    AgentInstallPhase.LOCK -> "Agent installer could not take its lock"
    AgentInstallPhase.RESOLVE -> "Agent versions could not be resolved from the package registry"
    AgentInstallPhase.NODE -> "Node runtime could not be installed"
    AgentInstallPhase.INSTALL -> "Agent packages could not be installed"
    AgentInstallPhase.CHECK -> "Installed agent failed its check"
    AgentInstallPhase.SWITCH -> "New agent release could not be activated"
    AgentInstallPhase.CLEANUP -> "Old agent releases could not be removed"
}

/**
 * Counts the phases declared before this one, so the first gives 0.0 and none reaches 1.0; with
 * eight entries, ordinal 5 gives 5/8 = 0.625.
 */
internal val AgentInstallPhase.fraction: Double
    get() = ordinal.toDouble() / AgentInstallPhase.entries.size

/** The progress line shown while this phase runs. */
internal fun AgentInstallPhase.label(displayName: String): String = when (this) {
    AgentInstallPhase.BOOTSTRAP -> "Preparing $displayName"
    AgentInstallPhase.LOCK -> "Waiting for installer"
    AgentInstallPhase.RESOLVE -> "Checking agent versions"
    AgentInstallPhase.NODE -> "Preparing Node runtime"
    AgentInstallPhase.INSTALL -> "Installing $displayName"
    AgentInstallPhase.CHECK -> "Checking installation"
    AgentInstallPhase.SWITCH -> "Activating installation"
    AgentInstallPhase.CLEANUP -> "Finishing installation"
}
