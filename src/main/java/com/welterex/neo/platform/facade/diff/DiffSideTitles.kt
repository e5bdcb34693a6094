package com.welterex.neo.platform.facade.diff

/** diff 两侧面板标题。 */
data class DiffSideTitles(val before: String, val after: String)
