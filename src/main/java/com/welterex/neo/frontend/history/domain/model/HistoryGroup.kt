/*
 * Defines the shape every History group shares: a directory, header labels, search fields through
 * Searchable, and whether a chat can start there.
 */
package com.welterex.neo.frontend.history.domain.model

import java.nio.file.Path

/** One History directory group, whatever grouping produced it. [canStartChat] tells whether a new
 * chat can be started in the group; others stay browse-only.
 */
interface HistoryGroup : Searchable {
    /**
     * The directory this group stands for; WorktreeGrouping never repeats it across its groups.
     */
    val cwd: Path

    /** Short label shown as the group header, matched by History search. */
    val name: String

    /** Secondary label (e.g. the current branch), shown in the header; null when there is none. */
    val detail: String?

    val canStartChat: Boolean
}
