/*
 * Reduces an Int? flow to one Unit tick per upstream value, nulls included, through UnitCollector.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnitFlow(
  private val flow: Flow<Int?>,
) : Flow<Unit> {
  override suspend fun collect(collector: FlowCollector<Unit>) {
    flow.collect(UnitCollector(collector))
  }
}
