/*
 * Registers the chat tool window in a workspace and wires everything in it to one shared panel
 * navigation controller. The title-bar actions, the onboarding wrapper, the chat screen's overlay
 * sheets and two background collectors all use that controller. The window content is a
 * Swing-hosted Compose tree: a header divider, then the onboarding content, which holds the chat
 * place content in its slot. The collectors open the window and then navigate, so a route is set
 * while the panel is visible. ChatPlaceContent attaches the place's overlays to the controller
 * while composed and picks the base screen or a sheet by the current route.
 */
package com.welterex.neo.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp

import com.welterex.neo.frontend.account.presentation.ui.SessionExpiredNotice
import com.welterex.neo.frontend.account.presentation.ui.accountTitleAction
import com.welterex.neo.frontend.agent.presentation.ui.AgentsPanel
import com.welterex.neo.frontend.agent.presentation.ui.agentsSheet
import com.welterex.neo.frontend.agent.presentation.ui.agentsTitleAction
import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.infrastructure.facade.contributeToolWindow
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.prompt.ContextUsageIndicator
import com.welterex.neo.frontend.chat.presentation.component.prompt.PromptFooter
import com.welterex.neo.frontend.chat.presentation.component.prompt.segment.backendSegment
import com.welterex.neo.frontend.chat.presentation.component.prompt.segment.modelSegment
import com.welterex.neo.frontend.chat.presentation.component.prompt.segment.thinkingSegment
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.frontend.chat.presentation.ui.AgentContextPanel
import com.welterex.neo.frontend.chat.presentation.ui.rememberAgentContextSwitch
import com.welterex.neo.frontend.chat.presentation.ui.AgentContextHeader
import com.welterex.neo.frontend.chat.presentation.ui.agentContextSheet
import com.welterex.neo.frontend.chat.presentation.ui.ChatScreen
import com.welterex.neo.frontend.chat.presentation.ui.chatSwingPanel
import com.welterex.neo.frontend.chat.presentation.ui.newChatAction
import com.welterex.neo.frontend.chat.presentation.ui.moveToTabAction
import com.welterex.neo.frontend.chat.presentation.ui.chatOverflowActions
import com.welterex.neo.frontend.chat.presentation.ui.agentContextAction
import com.welterex.neo.frontend.config.errorLinks
import com.welterex.neo.frontend.di.NeoWorkspaceComposition
import com.welterex.neo.frontend.history.presentation.ui.historyPopupAction
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.frontend.navigation.CHAT_TOOL_WINDOW_ID
import com.welterex.neo.frontend.review.presentation.ui.ReviewPanel
import com.welterex.neo.frontend.review.presentation.ui.ReviewPanelHeader
import com.welterex.neo.frontend.review.presentation.ui.ReviewChip
import com.welterex.neo.frontend.review.presentation.ui.reviewSheet
import com.welterex.neo.frontend.settings.openAccountSettings
import com.welterex.neo.frontend.worktree.WorktreeContainer
import com.welterex.neo.frontend.worktree.presentation.ui.WorktreeSelector
import com.welterex.neo.frontend.worktree.presentation.ui.NewWorktreePanel
import com.welterex.neo.frontend.worktree.presentation.ui.newWorktreeSheet
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.ui.foundation.card.ErrorLinks
import com.welterex.neo.ui.foundation.disclosure.OverlayHost
import com.welterex.neo.ui.foundation.navigation.NavigationController

import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Registers the chat tool window: its title bar actions and the chat panel, which is shown behind
 * the onboarding content.
 */
fun WorkspaceContext.contributeChatToolWindow(composition: NeoWorkspaceComposition, worktrees: WorktreeContainer) {
    val chat = composition.chat
    val onboarding = composition.onboarding
    val chatPlace = chat.toolWindow
    // Starts at PanelRoute.None, so only the base chat screen shows. Every action, sheet and
    // collector here navigates this same instance. For example, an agent update offer opens the
    // same Agents sheet that the agents title action opens.
    val panelNavigation = NavigationController<PanelRoute>(PanelRoute.None)
    // Chat actions are enabled only while onboarding is not active.
    val chatEnabled = { onboarding.active.value.not() }
    // chatEnabled is a lambda, so each call reads onboarding.active at that moment rather than a
    // value captured at registration. The error links are built once and shared by the title
    // actions and the Swing panel.
    val links = errorLinks(browser, facade.environment.pluginVersion)

    // The title actions are passed in the order chatTitleActions builds them. The trailing lambda
    // supplies the window's content.
    contributeToolWindow(
        CHAT_TOOL_WINDOW_ID,
        composition.telemetry,
        chatTitleActions(
            composition = composition,
            place = chatPlace,
            navigation = panelNavigation,
            newChat = newChatAction(chatPlace, composition.languages, chatEnabled),
            move = moveToTabAction(composition.chatTabs, chatPlace, composition.languages, chatEnabled) {
                // Runs after the move action, so the chat leaves the tool window once it has moved
                // to a tab.
                ui.hideToolWindow(CHAT_TOOL_WINDOW_ID)
            },
            errorLinks = links,
            openAccount = openAccountSettings(),
            overflow = onboarding.rerunAction,
            chatEnabled = chatEnabled,
        ),
    ) {
        // The Compose content is bound to the workspace lifetime.
        chatSwingPanel(chat, composition.languages, links, lifetime) {
            Column {
                // A full-width strip, one header divider thick, in the normal border colour,
                // separates the header from the content.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ToolWindowDefaults.HeaderDividerThickness)
                        .background(JewelTheme.globalColors.borders.normal),
                )
                // The chat content is composed only inside the onboarding wrapper's slot, and both
                // share panelNavigation.
                OnboardingPlaceContent(onboarding, panelNavigation) {
                    // Keyed on Unit, the connect request starts once each time this slot enters
                    // composition and is cancelled when it leaves. Recomposition does not restart
                    // it.
                    LaunchedEffect(Unit) { requestChatConnect(chat) }
                    ChatPlaceContent(
                        composition = composition,
                        worktrees = worktrees,
                        place = chatPlace,
                        navigation = panelNavigation,
                        openAccount = this@contributeChatToolWindow.openAccountSettings(),
                    )
                }
            }
        }
    }

    // Agent update offers are routed to the chat panel.
    lifetime.scope.launch {
        // Offers that arrive while onboarding is active are dropped, not queued. The next offer
        // after onboarding ends opens the Agents sheet.
        composition.agents.updateOffers.collect {
            if (chatEnabled()) {
                ui.showToolWindow(CHAT_TOOL_WINDOW_ID)
                panelNavigation.open(PanelRoute.Agents)
            }
        }
    }
    // Onboarding reveals are routed to the chat panel.
    lifetime.scope.launch {
        // Unlike offers, reveals are not gated by chatEnabled. They close the agent sheets over
        // the onboarding and always open the window.
        onboarding.shell.reveals.collect(ChatToolWindowCloseCollector(panelNavigation, this@contributeChatToolWindow))
    }
}

/**
 * Builds the title actions in a fixed order: the place's overflow actions, then move and the
 * optional overflow action, then new chat, history, agent context, agents and account. With
 * overflow null and three overflow actions, the result holds 3 + 1 + 5 = 9 actions. The default
 * chatEnabled leaves the gated actions always enabled.
 */
fun chatTitleActions(
    composition: NeoWorkspaceComposition,
    place: ChatPlace,
    navigation: NavigationController<PanelRoute>,
    newChat: UiAction,
    move: UiAction,
    errorLinks: ErrorLinks,
    openAccount: () -> Unit,
    overflow: UiAction? = null,
    chatEnabled: () -> Boolean = { true },
): List<UiAction> {
    val languages = composition.languages
    val overflowActions = chatOverflowActions(place, languages)
    // listOfNotNull drops a null overflow, so no empty slot appears between move and newChat.
    val utilityActions = listOfNotNull(move, overflow)
    return overflowActions + utilityActions + listOf(
        newChat,
        historyPopupAction(composition.history.viewModel, languages, errorLinks, chatEnabled),
        agentContextAction(place, navigation, languages, chatEnabled),
        agentsTitleAction(place, navigation, languages, chatEnabled),
        accountTitleAction(composition.account, languages, openAccount),
    )
}

/** Chat place content: the chat screen plus the agents, agent context, review and new worktree sheets. */
@Composable
fun ChatPlaceContent(
    composition: NeoWorkspaceComposition,
    worktrees: WorktreeContainer,
    place: ChatPlace,
    navigation: NavigationController<PanelRoute>,
    openAccount: () -> Unit,
    contentMaxWidth: Dp = Dp.Infinity,
) {
    val viewModel = place.viewModel
    // The switch is remembered per view model and shared by the agent context header and panel, so
    // both reflect the same selection.
    val contextSwitch = rememberAgentContextSwitch(viewModel)
    // The place's overlays follow this navigation while composed; gaining focus re-activates them.
    DisposableEffect(place, navigation) {
        // Keyed on place and navigation, so a change to either runs onDispose first. The old
        // controller is detached before the new one is attached.
        place.overlays.attach(navigation)
        ChatPlaceOverlaysDisposable(place, navigation)
    }
    // hasFocus is also true when a descendant holds focus, so a click into any chat control
    // re-activates this place's overlays.
    Box(
        modifier = Modifier
            .onFocusChanged { if (it.hasFocus) place.overlays.activated(navigation) },
    ) {
        // The host shows the screen block as the base and the sheet matching the current route
        // over it. The default Dp.Infinity puts no limit on content width.
        OverlayHost(navigation, Modifier, contentMaxWidth) {
            screen {
                Box(modifier = Modifier.fillMaxSize().padding(bottom = ToolWindowDefaults.ContentPadding)) {
                    // Positional slots, in order: prompt segments (backend, model, thinking), the
                    // tool details, turn usage, changes, tool diff and changed-file diff actions,
                    // the session-expired notice, the prompt footer, the context
                    // usage and the width cap.
                    ChatScreen(
                        viewModel,
                        composition.chat.attachments,
                        { listOf(backendSegment(viewModel), modelSegment(viewModel), thinkingSegment(viewModel)) },
                        ComposableSingletonsChatToolWindow.rawToolDetails,
                        ComposableSingletonsChatToolWindow.turnUsageControl,
                        ComposableSingletonsChatToolWindow.acceptRejectAll,
                        ComposableSingletonsChatToolWindow.toolDiffAction,
                        ComposableSingletonsChatToolWindow.changedFileDiffAction,
                        { SessionExpiredNotice(composition.account.viewModel, openAccount) },
                        {
                            PromptFooter(viewModel) {
                                // Collected inside the footer slot, so a uiState change recomposes
                                // only this footer content. The selector receives the chat's
                                // startedCwd.
                                val chatState by viewModel.uiState.collectAsState()
                                WorktreeSelector(worktrees.viewModel, chatState.startedCwd, navigation)
                                // The chip takes the shared navigation controller, like the
                                // worktree selector above it.
                                ReviewChip(composition.review.viewModel, navigation)
                            }
                        },
                        {
                            val usageState by viewModel.uiState.collectAsState()
                            ContextUsageIndicator(usageState.prompt.contextUsage)
                        },
                        contentMaxWidth,
                    )
                }
            }
            agentsSheet {
                // The sheet reads backends from the same uiState. The add and select callbacks go
                // back through viewModel.dispatch rather than changing the backend list directly.
                val chat by viewModel.uiState.collectAsState()
                AgentsPanel(
                    composition.agents.controller,
                    chat.backends,
                    { viewModel.dispatch(ChatAction.AddBackend) },
                    { viewModel.dispatch(ChatAction.SelectBackend(it)) },
                )
            }
            // The header and body lambdas both read viewModel.agentContext through the shared
            // contextSwitch.
            agentContextSheet(
                { AgentContextHeader(viewModel.agentContext, contextSwitch) },
                { AgentContextPanel(viewModel.agentContext, contextSwitch) },
            )
            // The header and panel share the review view model from the composition. Only the
            // header takes the navigation controller.
            reviewSheet(
                { ReviewPanelHeader(composition.review.viewModel, navigation) },
                { ReviewPanel(composition.review.viewModel) },
            )
            newWorktreeSheet {
                // The panel shares the worktree view model with WorktreeSelector in the footer and
                // uses the same navigation controller.
                NewWorktreePanel(worktrees.viewModel, navigation)
            }
        }
    }
}
