/*
 * Builds a title-bar action whose label, enabled flag and active state are lambdas evaluated on
 * each read, so they follow the current navigation route. Clicking closes the Agents panel when it
 * is the current route and otherwise opens it.
 */
package com.welterex.neo.frontend.agent.presentation.ui

import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.ui.ChatActionIcons
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.ui.foundation.navigation.NavigationController
import com.welterex.neo.ui.foundation.text.UiText

/**
 * The Agents entry: a [UiAction] that toggles the Agents panel and shows whether it is open.
 */
fun agentsTitleAction(
    place: ChatPlace,
    navigation: NavigationController<PanelRoute>,
    languages: UiLanguageStore,
    isEnabled: () -> Boolean = { true },
): UiAction =
    UiAction(
        text = { languages.resolve(UiText.Resource("action.agents")) },
        icon = ChatActionIcons.Agents,
        isEnabled = isEnabled,
        isSelected = { navigation.current.value == PanelRoute.Agents },
        onPerform = {
            if (navigation.current.value == PanelRoute.Agents) {
                navigation.close(PanelRoute.Agents)
            } else {
                // This runs before open, so the place's overlays are told about this navigation
                // controller ahead of the route switch.
                place.overlays.activated(navigation)
                navigation.open(PanelRoute.Agents)
                // Only the opening path dispatches OpenAgents to the chat view model; closing
                // sends no action.
                place.viewModel.dispatch(ChatAction.OpenAgents)
            }
        },
    )
