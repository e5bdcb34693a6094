package com.welterex.neo.ui.foundation.choice

/**
 * Callbacks the choice panel invokes on user interaction. Only [onSelect] is required; the
 * others default to no-ops.
 */
class ChoiceCallbacks(
    val onSelect: (id: String) -> Unit,
    val onStartTyping: () -> Unit = {},
    val onTextChange: (String) -> Unit = {},
    val onSubmitText: () -> Unit = {},
    val onMove: (direction: Int) -> Unit = {},
)
