package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.files.EditorSelection

/**
 * How a non-editor view contributes to editor selections: it supplies the [text] and knows how
 * to consume the picked [EditorSelection] in [onPerform].
 */
class EditorSelectionContribution(
    val text: () -> String,
    val onPerform: (EditorSelection) -> Unit,
)
