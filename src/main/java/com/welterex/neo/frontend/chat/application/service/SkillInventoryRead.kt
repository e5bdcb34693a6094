package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.skills.SkillListReader

/**
 * Reads the skill inventory for the working directory of [sources].
 */
internal suspend fun readSkillInventory(
    reader: SkillListReader,
    sources: ChatSessionService.InventorySources,
): Inventory = reader.read(sources.cwd)
