package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

/**
 * Botão primário de um passo. Genérico em [A] — cada bloco vincula seu subconjunto de ações, e o tipo garante em
 * compilação que um botão não carregue uma ação de outro bloco.
 */
data class StepPrimary<out A>(
    val label: UiText,
    val action: A,
    val enabled: Boolean = true,
    /**
     * Verdadeiro enquanto a ação do botão está em andamento.
     */
    val busy: Boolean = false,
)
