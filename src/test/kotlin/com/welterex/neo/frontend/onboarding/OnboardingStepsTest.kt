/*
 * The onboarding steps through the flow manager the onboarding container builds: welcome claim,
 * account, plan and connect steps to the finish, with each transition reported; then the rules
 * that keep a run consistent when the user goes back, jumps, changes account or changes plan.
 */
package com.welterex.neo.frontend.onboarding

import com.welterex.neo.account.AccountUser
import com.welterex.neo.account.PlanId
import com.welterex.neo.frontend.onboarding.application.service.OnboardingFlowManager
import com.welterex.neo.frontend.onboarding.domain.model.Identity
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingState
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingStatus
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.frontend.onboarding.domain.model.WelcomeCase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OnboardingStepsTest {
    private val reported = mutableListOf<OnboardingStatus>()
    private val flow = OnboardingFlowManager { _: OnboardingState, new: OnboardingState -> reported += new.status }
    private val alice = Identity.Account(AccountUser("Alice"), null)

    @Test
    fun `a fresh install walks welcome, account, plan and connect to the finish`() {
        assertTrue(flow.reserveClaim())
        assertFalse(flow.reserveClaim())
        assertTrue(flow.settleClaim(WelcomeCase.FRESH))
        assertEquals(1, flow.state.value.run!!.number)
        assertEquals(WelcomeCase.FRESH, flow.state.value.run!!.case)

        assertFalse(flow.continuePlan())
        assertTrue(flow.confirmIdentity(alice))
        assertTrue(flow.selectPlan(PlanId("pro")))
        assertTrue(flow.continuePlan())
        assertTrue(flow.complete())

        assertEquals(
            listOf(
                OnboardingStatus.Claiming,
                OnboardingStatus.Step(StepId.ACCOUNT),
                OnboardingStatus.Step(StepId.PLAN),
                OnboardingStatus.Step(StepId.PLAN),
                OnboardingStatus.Step(StepId.CONNECT),
                OnboardingStatus.Finished,
            ),
            reported,
        )
        val done = flow.state.value
        assertEquals(setOf(StepId.ACCOUNT, StepId.PLAN, StepId.CONNECT), done.doneSteps)
        assertEquals(alice, done.identity)
        assertEquals(PlanId("pro"), done.plan)
        assertFalse(flow.complete())
    }

    @Test
    fun `back, jumps, a new plan and a new account keep the run consistent`() {
        flow.begin(WelcomeCase.RERUN)
        assertFalse(flow.back())
        assertFalse(flow.jumpTo(StepId.CONNECT))
        flow.confirmIdentity(alice)
        flow.selectPlan(PlanId("pro"))
        flow.continuePlan()

        // Back and jumps only reach steps already come to, and keep the choices.
        assertTrue(flow.back())
        assertEquals(OnboardingStatus.Step(StepId.PLAN), flow.state.value.status)
        assertFalse(flow.jumpTo(StepId.CONNECT))
        assertTrue(flow.jumpTo(StepId.ACCOUNT))
        assertTrue(flow.jumpTo(StepId.PLAN))

        // Another plan takes the connect step out of the done steps.
        flow.selectPlan(PlanId("team"))
        assertEquals(setOf(StepId.ACCOUNT, StepId.PLAN), flow.state.value.doneSteps)

        // Signing in as someone else sends the run back to the account step with nothing chosen.
        assertFalse(flow.accountChanged(alice))
        assertTrue(flow.accountChanged(Identity.Account(AccountUser("Bob"), null)))
        val reset = flow.state.value
        assertEquals(OnboardingStatus.Step(StepId.ACCOUNT), reset.status)
        assertNull(reset.identity)
        assertNull(reset.plan)
        assertEquals(emptySet<StepId>(), reset.doneSteps)

        // A new run starts afresh with the next number.
        flow.begin(WelcomeCase.UPGRADE)
        assertEquals(2, flow.state.value.run!!.number)
        assertTrue(flow.close())
        assertEquals(OnboardingState(), flow.state.value)
    }
}
