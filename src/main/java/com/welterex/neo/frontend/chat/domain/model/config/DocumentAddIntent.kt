package com.welterex.neo.frontend.chat.domain.model.config

import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer

/**
 * Ce que l'utilisateur veut faire dans le formulaire d'ajout d'un document.
 */
sealed interface DocumentAddIntent {
    /** Ouvre le formulaire. */
    data object Open : DocumentAddIntent

    /** L'utilisateur a saisi (ou modifié) le nom du document. */
    data class Name(val name: String) : DocumentAddIntent

    /** L'utilisateur a choisi le scope du document. */
    data class Scope(val layer: ConfigLayer) : DocumentAddIntent

    /** L'utilisateur revient à l'étape précédente. */
    data object Back : DocumentAddIntent

    /** L'utilisateur a fermé/annulé le formulaire. */
    data object Cancel : DocumentAddIntent
}
