/*
 * Enumerates the panel routes, with None as one of the values.
 */
package com.welterex.neo.frontend.navigation

enum class PanelRoute { None, Account, AgentContext, Agents, Review, NewWorktree }
