/*
 * Builds a chat turn's model setup by passing a restore block and the injected coroutine scope to
 * LiveChatModelSetup.start; the block's steps run in order against the same backend id and
 * session.
 */
package com.welterex.neo.frontend.chat.application.preference

import com.welterex.neo.frontend.chat.application.port.ModelSetupFactory
import com.welterex.neo.frontend.chat.application.usecase.preference.RestoreRememberedModelUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.RestoreRememberedThinkingLevelUseCase
import com.welterex.neo.frontend.chat.domain.model.ChatModelSetup
import com.welterex.neo.plugin.engine.core.ChatSession
import kotlinx.coroutines.CoroutineScope

/**
 * Standard [ModelSetupFactory] for chat turns: when requested, the remembered model is restored
 * first, then the remembered thinking level is restored unconditionally.
 */
class RememberedModelSetupFactory(
    private val scope: CoroutineScope,
    private val restoreRememberedModel: RestoreRememberedModelUseCase,
    private val restoreRememberedThinkingLevel: RestoreRememberedThinkingLevelUseCase,
) : ModelSetupFactory {

    override fun start(backendId: String, session: ChatSession, restoreRememberedModel: Boolean): ChatModelSetup =
        LiveChatModelSetup.start(scope) {
            if (restoreRememberedModel) {
                // The Boolean parameter shadows the use-case property of the same name, so the
                // qualified this is needed to invoke the use case rather than the flag.
                this@RememberedModelSetupFactory.restoreRememberedModel(backendId, session)
            }
            restoreRememberedThinkingLevel(backendId, session)
        }
}
