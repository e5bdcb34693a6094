/*
 * Builds the toolbar action that refreshes history sessions. Its label, enabled state and loading
 * state come from the language store and view model, and running it sends a refresh request to the
 * view model.
 */
package com.welterex.neo.frontend.history.presentation.ui

import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.history.presentation.viewmodel.HistoryViewModel
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.workspace.ActionIcon
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.ui.foundation.text.UiText

/**
 * The label and enabled state are lambdas, so each is read when the action asks for it rather than
 * fixed at build time.
 */
internal fun refreshHistoryAction(
    history: HistoryViewModel,
    languages: UiLanguageStore
): UiAction = UiAction(
    text = {
        languages.resolve(UiText.Resource("action.refreshSessions"))
    },
    icon = ActionIcon.Platform.REFRESH,
    isEnabled = { history.canRefresh.value },
    isBusy = history.isRefreshing,
    onPerform = { history.dispatch(HistoryAction.RefreshSessions) }
)
