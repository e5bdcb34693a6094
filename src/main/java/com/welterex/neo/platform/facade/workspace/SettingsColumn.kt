package com.welterex.neo.platform.facade.workspace

/** One column of the grid.
 *  [options] names the values a cell may carry; [numeric] marks a number column. */
data class SettingsColumn(val id: String, val label: String, val options: List<String> = emptyList(), val numeric: Boolean = false)
