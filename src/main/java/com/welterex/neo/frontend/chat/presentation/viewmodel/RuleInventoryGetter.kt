/*
 * Property reference that reads a session's rule inventory and can be used as a selector.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession

internal val ruleInventoryProperty = ManagedChatSession::ruleInventory
