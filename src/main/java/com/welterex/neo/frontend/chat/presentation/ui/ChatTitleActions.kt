/*
 * Builds the UiAction entries for a chat's title bar and overflow menu. Each name or label is a
 * lambda that calls UiLanguageStore.resolve when it runs, not when the action is built, so the
 * text follows the current UI language. Each action's perform either dispatches a ChatAction or
 * AgentContextAction to the place's view model, or calls ChatTabManager to move a chat or open a
 * new tab. Enablement and toggle state are also passed as lambdas, so the host reads them whenever
 * it asks rather than once here.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.tab.ChatTabManager
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.platform.facade.workspace.ActionIcon
import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.platform.facade.workspace.UiActionPlacement
import com.welterex.neo.ui.foundation.navigation.NavigationController
import com.welterex.neo.ui.foundation.text.UiText

/** The `⋮` menu: settings, journal replay, chat export and debug-info export. */
fun chatOverflowActions(
    place: ChatPlace,
    languages: UiLanguageStore,
): List<UiAction> {
    // The first three actions below close over the view model read here when the list is built.
    // exportDebugInfoAction instead reads place.viewModel each time it performs.
    val viewModel = place.viewModel
    // Only the export-chat entry passes isEnabled. It is a method reference to canExportChat, so
    // it is checked on each query. The other entries leave isEnabled at UiAction's default.
    return listOf(
        UiAction(
            text = { languages.resolve(UiText.Resource("action.settings")) },
            icon = ActionIcon.Platform.SETTINGS,
            placement = UiActionPlacement.OVERFLOW,
            onPerform = { viewModel.dispatch(ChatAction.OpenSettings) },
        ),
        UiAction(
            text = { languages.resolve(UiText.Resource("action.replayJournal")) },
            icon = ActionIcon.Platform.IMPORT,
            placement = UiActionPlacement.OVERFLOW,
            onPerform = { viewModel.dispatch(ChatAction.ReplayJournal) },
        ),
        UiAction(
            text = { languages.resolve(UiText.Resource("action.exportChat")) },
            isEnabled = viewModel::canExportChat,
            icon = ActionIcon.Platform.EXPORT,
            placement = UiActionPlacement.OVERFLOW,
            onPerform = { viewModel.dispatch(ChatAction.ExportActiveChat) },
        ),
        exportDebugInfoAction(place, languages),
    )
}

/**
 * chatOverflowActions reuses this as its last entry, and it is also public on its own. Unlike the
 * other overflow entries, its icon comes from ChatActionIcons rather than ActionIcon.Platform. It
 * passes no isEnabled.
 */
fun exportDebugInfoAction(
    place: ChatPlace,
    languages: UiLanguageStore,
): UiAction =
    UiAction(
        text = { languages.resolve(UiText.Resource("action.exportDebugInfo")) },
        icon = ChatActionIcons.ReportBug,
        placement = UiActionPlacement.OVERFLOW,
        onPerform = { place.viewModel.dispatch(ChatAction.ExportDebugInfo) },
    )

/** Moves this chat into an editor tab, then hides the source view. */
fun moveToTabAction(
    tabs: ChatTabManager,
    place: ChatPlace,
    languages: UiLanguageStore,
    isEnabled: () -> Boolean = { true },
    hideSource: () -> Unit,
): UiAction =
    UiAction(
        text = { languages.resolve(UiText.Resource("action.moveToEditorTab")) },
        icon = ActionIcon.Platform.OPEN_IN_EDITOR,
        isEnabled = isEnabled,
        placement = UiActionPlacement.OVERFLOW,
        onPerform = {
            tabs.moveToTab(place)
            hideSource()
        },
    )

/** Moves the chat with [id] into the tool window. */
fun moveToToolWindowAction(
    tabs: ChatTabManager,
    id: EditorTabId,
    languages: UiLanguageStore,
    icon: ActionIcon = ActionIcon.Platform.MOVE_TO_TOOL_WINDOW,
    placement: UiActionPlacement = UiActionPlacement.OVERFLOW,
): UiAction =
    UiAction(
        text = { languages.resolve(UiText.Resource("action.moveToToolWindow")) },
        icon = icon,
        placement = placement,
        onPerform = { tabs.moveToToolWindow(id) },
    )

/** Shared "+" name for the new-chat actions. */
private val NEW_CHAT = UiText.Resource("action.newChat")

/**
 * The shared NEW_CHAT text fills both name and label, so they always match. No placement is given,
 * so UiAction's default applies, unlike the OVERFLOW entries. It dispatches NewChat to the view
 * model of this place. newChatTabAction instead asks the tab manager to open a separate tab next
 * to [near].
 */
fun newChatAction(
    place: ChatPlace,
    languages: UiLanguageStore,
    isEnabled: () -> Boolean = { true },
): UiAction =
    UiAction(
        text = { languages.resolve(NEW_CHAT) },
        isEnabled = isEnabled,
        icon = ActionIcon.Platform.ADD,
        label = { languages.resolve(NEW_CHAT) },
        onPerform = { place.viewModel.dispatch(ChatAction.NewChat) },
    )

/** The "+" tab action: opens a new chat tab next to the chat [near]. */
fun newChatTabAction(
    tabs: ChatTabManager,
    near: EditorTabId,
    languages: UiLanguageStore,
): UiAction =
    UiAction(
        text = { languages.resolve(NEW_CHAT) },
        icon = ActionIcon.Platform.ADD,
        label = { languages.resolve(NEW_CHAT) },
        onPerform = { tabs.openNewChatTab(near) },
    )

/** Agent context toggle; shown as toggled while that route is current. */
fun agentContextAction(
    place: ChatPlace,
    navigation: NavigationController<PanelRoute>,
    languages: UiLanguageStore,
    isEnabled: () -> Boolean = { true },
): UiAction =
    UiAction(
        text = { languages.resolve(UiText.Resource("action.agentContext")) },
        isEnabled = isEnabled,
        isSelected = { navigation.current.value == PanelRoute.AgentContext },
        icon = ChatActionIcons.AgentContext,
        onPerform = {
            navigation.toggle(PanelRoute.AgentContext)
            place.viewModel.dispatch(AgentContextAction.Toggle)
        },
    )
