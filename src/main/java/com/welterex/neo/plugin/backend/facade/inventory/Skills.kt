package com.welterex.neo.plugin.backend.facade.inventory

import com.welterex.neo.plugin.backend.facade.skills.Skill

/** Skill rows. */
data class Skills(val skills: List<Skill>) : Inventory.Rows
