/*
 * Collects a flow of workspace effects and turns each one into a call on a chat or platform port:
 * panel and overlay navigation, settings and forms, clipboard, images, links, file paths, diffs
 * and chat dumps. Nothing happens until start is called with a scope. The collector and every
 * background job it launches belong to that scope, so cancelling the scope stops all of them.
 * Effects are handled one at a time in arrival order. Work sent to Dispatchers.IO is launched
 * separately, so it does not hold up later effects.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.ChatPlaceRequest
import com.welterex.neo.frontend.chat.application.port.AgentPanelPort
import com.welterex.neo.frontend.chat.application.port.ToolPathNavigator
import com.welterex.neo.frontend.chat.application.usecase.OpenChatLinkUseCase
import com.welterex.neo.frontend.chat.presentation.effect.WorkspaceEffect
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import com.welterex.neo.platform.facade.diff.DiffViewRequest
import com.welterex.neo.platform.facade.workspace.WorkspaceUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** 把 [WorkspaceEffect] 转发给具体的平台能力。*/
internal class ChatEffectAdapter(
    private val effects: Flow<WorkspaceEffect>,
    private val ui: WorkspaceUi,
    private val clipboard: ClipboardPort,
    private val showDiff: (List<DiffViewRequest>) -> Unit,
    private val navigator: ToolPathNavigator,
    private val openLink: OpenChatLinkUseCase,
    private val exporter: ChatDumpPublisher,
    private val images: ImagePublisher,
    private val diagnostics: DiagnosticsExporter,
    private val replay: ReplayJournalImporter,
    private val agents: AgentPanelPort,
    private val place: ChatPlace,
) {
    /**
     * Each call launches another collector on the given scope, so every effect is handled once for
     * each call made.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            // Branches without their own launch run inside collect. The next effect is not taken
            // until that call returns.
            effects.collect { effect ->
                when (effect) {
                    WorkspaceEffect.RevealPlace -> place.request(ChatPlaceRequest.Reveal)
                    WorkspaceEffect.OpenBackendConfig -> agents.openBackendConfig()
                    WorkspaceEffect.OpenAgents -> {
                        // 先打开 overlay，再刷新内容
                        place.overlays.open(PanelRoute.Agents)
                        agents.refresh()
                    }
                    is WorkspaceEffect.SetUpAgent -> if (agents.setUp(effect.backendId)) {
                        // The Agents overlay opens only when setUp returns true. On false the
                        // effect ends without any visible change.
                        place.overlays.open(PanelRoute.Agents)
                    }
                    WorkspaceEffect.OpenSettings -> ui.showSettings()
                    is WorkspaceEffect.ShowForm -> ui.showForm(effect.form)
                    // Launched as a child of scope on Dispatchers.IO, so collect moves on at once.
                    // Diagnostics and replay may still be running when later effects arrive.
                    WorkspaceEffect.ExportDebugInfo -> scope.launch(Dispatchers.IO) { diagnostics.export() }
                    WorkspaceEffect.ReplayJournal -> scope.launch(Dispatchers.IO) { replay.importAndReplay() }
                    is WorkspaceEffect.CopyToClipboard -> clipboard.write(effect.text)
                    is WorkspaceEffect.CopyImage -> scope.launch(Dispatchers.IO) { images.copy(effect.source) }
                    is WorkspaceEffect.OpenImage -> scope.launch(Dispatchers.IO) { images.open(effect.source) }
                    is WorkspaceEffect.SaveImage -> scope.launch(Dispatchers.IO) { images.save(effect.source) }
                    is WorkspaceEffect.OpenLink -> openLink(effect.url)
                    is WorkspaceEffect.OpenToolPath -> navigator.navigate(effect.target)
                    is WorkspaceEffect.OpenPath -> navigator.resolve(effect.path)?.let { navigator.navigate(it, effect.position) }
                    is WorkspaceEffect.ShowDiff -> showDiff(effect.comparisons.map { DiffViewRequest(it.path, it.before, it.after) })
                    is WorkspaceEffect.ChatDumpReady -> exporter.publish(effect.dump)
                    is WorkspaceEffect.SaveChatDump -> scope.launch(Dispatchers.IO) { exporter.saveToFile(effect.dump) }
                }
            }
        }
    }
}
