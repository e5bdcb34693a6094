package com.welterex.neo.plugin.backend.facade.inventory

import com.welterex.neo.plugin.backend.facade.rules.Rule

/** Rule rows. */
data class Rules(val rules: List<Rule>) : Inventory.Rows
