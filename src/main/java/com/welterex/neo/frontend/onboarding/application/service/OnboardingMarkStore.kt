/*
 * Hands out the welcome at most once: claim checks the in-process flag, then the stored mark, and
 * only then sets both and derives the case from the previous run. Both checks and both writes sit
 * behind one lock, so concurrent callers are serialized.
 */
package com.welterex.neo.frontend.onboarding.application.service

import com.welterex.neo.frontend.onboarding.domain.model.OnboardingClaim
import com.welterex.neo.frontend.onboarding.domain.model.WelcomeCase
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.telemetry.PreviousRun

/**
 * Decides at most once per process whether the welcome is due, and records the
 * mark. Compare-and-claim happens under a lock, so two racing callers cannot
 * both see "not marked" and both get the welcome.
 *
 * The mark is written through `SettingsRegistry.write`, then the first-run case
 * is derived from the previous run.
 */
class OnboardingMarkStore(
    private val settings: SettingsRegistry,
    private val previousRun: PreviousRun,
) {
    private val lock = Any()

    // Set and read under the lock, so only the first caller in this process
    // claims the welcome, whatever the stored flag says at that moment.
    private var claimedInProcess = false

    /**
     * Atomically claim the welcome for this process. The first caller wins and
     * gets the due case, unless the mark is already stored; every later caller
     * gets `NotDue`.
     */
    fun claim(): OnboardingClaim = synchronized(lock) {
        if (claimedInProcess) return@synchronized OnboardingClaim.NotDue
        // Only a stored true blocks the claim; a missing or false flag lets it proceed.
        if (settings.readFlag(SHOWN_KEY) == true) return@synchronized OnboardingClaim.NotDue
        // Set before the write, so if the write throws, later calls here still get NotDue.
        claimedInProcess = true
        // Durable record before anything else runs.
        settings.write(SHOWN_KEY, "true")
        OnboardingClaim.Due(firstCase())
    }

    /**
     * Any recorded previous run, whatever it holds, maps to UPGRADE; no run maps to FRESH.
     */
    private fun firstCase(): WelcomeCase = when (previousRun) {
        PreviousRun.None -> WelcomeCase.FRESH
        is PreviousRun.Recorded -> WelcomeCase.UPGRADE
    }

    private companion object {
        /** Settings key marking that the welcome was shown. */
        const val SHOWN_KEY = "neo.onboarding.shown"
    }
}
