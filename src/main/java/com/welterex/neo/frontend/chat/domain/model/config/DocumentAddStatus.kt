package com.welterex.neo.frontend.chat.domain.model.config

import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer

/**
 * Le formulaire d'ajout d'un document : fermé, saisie du nom, choix du scope, ajout en cours.
 */
sealed interface DocumentAddStatus {
    /** Le formulaire est fermé. */
    data object Closed : DocumentAddStatus

    /** L'utilisateur saisit le nom du document. [problem] indique pourquoi le nom a été refusé. */
    data class Naming(
        val name: String = "",
        val problem: DocumentNameProblem? = null,
    ) : DocumentAddStatus

    /** L'utilisateur choisit la couche du nouveau document. */
    data class Scoping(val name: String, val layer: ConfigLayer = ConfigLayer.Project) : DocumentAddStatus

    /** Le document est en cours d'ajout. */
    data class Adding(val name: String, val layer: ConfigLayer) : DocumentAddStatus
}
