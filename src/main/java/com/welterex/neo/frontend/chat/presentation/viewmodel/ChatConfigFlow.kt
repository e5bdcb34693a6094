/*
 * Cold flow that maps each chat projection to the native config change value for the tab's domain,
 * wrapping the downstream collector in ChatConfigCollector.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ánh xạ mỗi ChatProjection sang thay đổi cấu hình native của domain thuộc tab.
 */
internal class ChatConfigFlow(
  private val flow: Flow<ChatProjection>,
  private val tab: AgentContextTab,
) : Flow<Int?> {
  override suspend fun collect(collector: FlowCollector<Int?>) {
    // Upstream work runs only while this flow is being collected.
    flow.collect(ChatConfigCollector(collector, tab))
  }
}
