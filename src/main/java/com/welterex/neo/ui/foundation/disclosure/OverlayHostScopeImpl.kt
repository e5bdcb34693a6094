/*
 * Appends each screen or overlay declared through the scope to a public list in call order,
 * without composing anything, so a caller reads both lists once declarations finish.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Default, mutable collector backing [OverlayHostScope]. Not itself
 * `@Composable` — collection is a plain declaration pass.
 */
internal class OverlayHostScopeImpl<D : Any> : OverlayHostScope<D> {
  /**
   * Repeated screen calls each add an entry; none is replaced or deduplicated.
   */
  val screens: MutableList<@Composable () -> Unit> = mutableListOf()

  val overlays: MutableList<DeclaredOverlay<D>> = mutableListOf()

  override fun screen(content: @Composable () -> Unit) {
    screens += content
  }

  override fun overlay(
    destination: D,
    edge: OpenEdge,
    testTag: String,
    maxHeight: Dp,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
  ) {
    // Defaults such as maxHeight come from the interface declaration, so this always receives
    // resolved values.
    overlays += DeclaredOverlay(destination, edge, testTag, maxHeight, header, content)
  }
}
