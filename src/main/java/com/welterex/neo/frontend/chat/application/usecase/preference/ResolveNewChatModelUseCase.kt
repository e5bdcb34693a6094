/*
 * Chooses the starting model for a new chat on a backend, trying the stored, recommended and
 * catalog-current ids in turn and accepting each one only if the catalog offers it.
 */
package com.welterex.neo.frontend.chat.application.usecase.preference

import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.core.ModelSelection

/**
 * Decides which model a new chat starts with.
 *
 * The backend's last used model comes first, then the recommendation, then the catalog's current
 * model, each only if the catalog offers it; otherwise the first offered model is taken.
 */
class ResolveNewChatModelUseCase(
    private val preferences: ChatPreferenceStore,
) {
    operator fun invoke(
        backendId: String,
        catalog: ModelSelection.Catalog,
        recommended: ModelId? = null,
    ): ModelId {
        val offered = catalog.models.map { it.id }
        // The stored model wins even over a recommendation.
        preferences.lastModel(backendId)?.takeIf { it in offered }?.let { return it }
        // For example, with x and y offered, recommended z and current y, the result is y; an
        // empty catalog makes first() throw.
        return recommended?.takeIf { it in offered }
            ?: catalog.currentId?.takeIf { it in offered }
            ?: offered.first()
    }
}
