/*
 * Retry is the only connect-step action, and here control is never null.
 */
package com.welterex.neo.frontend.onboarding.presentation.action

/** Действие экрана сети на шаге «Подключение». */
public sealed class ConnectStepAction(public val control: String) {
    public data object Retry : ConnectStepAction(OnboardingControls.RETRY)
}
