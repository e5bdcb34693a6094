/*
 * The downstream side of UnitFlow discards each received value and emits Unit in its place.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class UnitCollector(
  private val collector: FlowCollector<Unit>,
) : FlowCollector<Int?> {
  override suspend fun emit(value: Int?) {
    collector.emit(Unit)
  }
}
