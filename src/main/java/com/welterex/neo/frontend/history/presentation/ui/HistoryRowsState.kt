package com.welterex.neo.frontend.history.presentation.ui

import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.history.presentation.component.HistoryGroupEditPort
import com.welterex.neo.frontend.history.presentation.component.HistoryRowDecoration
import com.welterex.neo.frontend.history.presentation.component.InlineHistoryRowAction

/** State and callbacks for rendering history rows. */
internal class HistoryRowsState(
    val query: String,
    val onAction: (HistoryAction) -> Unit,
    val inlineAction: InlineHistoryRowAction?,
    val onInlineActionChange: (InlineHistoryRowAction?) -> Unit,
    val groupEdit: HistoryGroupEditPort?,
    val animateRows: Boolean,
    val decoration: HistoryRowDecoration,
)
