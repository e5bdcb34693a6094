/*
 * Models the plan section body as a closed set of four variants, so a when over PlanBody must
 * handle every case the section can show.
 */
package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.account.PlanId
import com.welterex.neo.frontend.account.presentation.state.PlanCardUiState
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList

/**
 * Conteúdo da seção plano do onboarding: loading, covered (sentença + opção de trocar), choose (lista de cards
 * escolhíveis) ou unavailable.
 */
sealed interface PlanBody {
    data class Loading(val label: UiText) : PlanBody
    data class Covered(val sentence: UiText, val changePlan: Boolean) : PlanBody
    /**
     * cards and collapsed are kept as separate immutable lists, and progress and error default to
     * null, so a plain selection list shows neither.
     */
    data class Choose(
        val cards: ImmutableList<PlanCardUiState>,
        val collapsed: ImmutableList<PlanCardUiState>,
        /** Plano selecionado; null = nenhum. */
        val selectedId: PlanId?,
        val progress: UiText? = null,
        // Erro inline. Null = sem erro.
        val error: UiText? = null,
    ) : PlanBody
    data class Unavailable(val message: UiText) : PlanBody
}
