/*
 * Reads the rule inventory through the given reader, using the cwd of the InventorySources
 * receiver.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.rules.RuleListReader

internal suspend fun ChatSessionService.InventorySources.readRuleInventory(reader: RuleListReader): Inventory =
    reader.read(cwd)
