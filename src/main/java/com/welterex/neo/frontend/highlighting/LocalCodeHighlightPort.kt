package com.welterex.neo.frontend.highlighting

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.welterex.neo.platform.facade.highlighting.CodeHighlightPort

/**
 * The [CodeHighlightPort] used to highlight code. Defaults to
 * [NoCodeHighlightPort] (plain text). Composition-local, not a global.
 */
val LocalCodeHighlightPort: ProvidableCompositionLocal<CodeHighlightPort> =
    staticCompositionLocalOf { NoCodeHighlightPort }
