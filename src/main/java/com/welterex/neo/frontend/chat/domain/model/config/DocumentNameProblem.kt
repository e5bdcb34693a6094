/*
 * Lists the reasons a document add is refused, which Naming carries in its problem field.
 */
package com.welterex.neo.frontend.chat.domain.model.config

import com.welterex.neo.failure.Failure

/**
 * Pourquoi l'ajout d'un document a été refusé, à afficher dans le formulaire (Naming).
 */
sealed interface DocumentNameProblem {
    data object Missing : DocumentNameProblem
    data object Invalid : DocumentNameProblem
    /**
     * Wraps the Failure behind the refusal.
     */
    data class Refused(val failure: Failure) : DocumentNameProblem
}
