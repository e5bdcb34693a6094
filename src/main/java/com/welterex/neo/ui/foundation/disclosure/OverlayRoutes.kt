package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.runtime.Composable

// ── OverlayRoutes<D> — generic output ────────────────────────────────────

/**
 * Result of a declaration pass: the screen composable and the declared
 * overlays. No destination-specific type appears in this shape.
 */
class OverlayRoutes<D : Any>(
  val screen: @Composable () -> Unit,
  val overlays: List<DeclaredOverlay<D>>,
)
