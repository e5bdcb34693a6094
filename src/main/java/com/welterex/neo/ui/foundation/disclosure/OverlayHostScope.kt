package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// ── OverlayHostScope — declaration DSL ───────────────────────────────────

/**
 * Declaratively registers the screens and overlays owned by a feature.
 *
 * [screen] registers full-screen route composables.
 * [overlay] registers Source-Edge Disclosure Panels keyed by a typed
 * destination. `header` is a slot rather than a nested scope.
 */
interface OverlayHostScope<D> {
  /**
   * Registers a full-screen route composable.
   */
  fun screen(content: @Composable () -> Unit)

  /**
   * Registers a Source-Edge Disclosure Panel overlay with an optional
   * [header] slot shown above [content].
   *
   * [edge] declares which edge of the screen the panel anchors to.
   */
  fun overlay(
    destination: D,
    edge: OpenEdge,
    testTag: String,
    maxHeight: Dp = TopDisclosurePanelDefaults.MaxHeight,
    header: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
  )
}
