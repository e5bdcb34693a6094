/*
 * The downstream side of ChatConfigFlow forwards, for each projection, the native config change
 * entry keyed by the tab's domain.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab

import kotlinx.coroutines.flow.FlowCollector

internal class ChatConfigCollector(
  private val collector: FlowCollector<Int?>,
  private val tab: AgentContextTab,
) : FlowCollector<ChatProjection> {
  override suspend fun emit(value: ChatProjection) {
    // Each projection yields exactly one emission, and equal consecutive values are not filtered.
    collector.emit(value.chat.nativeConfigChanges[tab.domain])
  }
}
