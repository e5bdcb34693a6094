/*
 * Opens one review view over a list of before/after file changes.
 */
package com.welterex.neo.platform.facade.diff

/** 打开文件级 diff 审查视图。 */
interface DiffViewerPort {

    fun show(requests: List<DiffViewRequest>, titles: DiffSideTitles)
}
