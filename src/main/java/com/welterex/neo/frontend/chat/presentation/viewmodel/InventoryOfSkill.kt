/*
 * Selector that returns a session's skill inventory.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession

/**
 * Stored as a lambda so it can be passed as a value.
 */
internal val InventoryOfSkill = { session: ManagedChatSession -> session.skillInventory }
