/*
 * Enumerates the welcome cases an OnboardingRun can carry.
 */
package com.welterex.neo.frontend.onboarding.domain.model

enum class WelcomeCase { FRESH, UPGRADE, RERUN }
