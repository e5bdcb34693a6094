/*
 * Lists the row kinds that ChatRowHeights averages separately for its estimates.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.scroll

/** Which kind of row a line renders — the unit a height estimate is shared within. */
enum class ChatRowKind {
  UserMessage,
  AssistantMessage,
  ToolGroup,
  SubagentRun,
  WorkflowRun,
  ToolImages,
  TurnStatus,
}
