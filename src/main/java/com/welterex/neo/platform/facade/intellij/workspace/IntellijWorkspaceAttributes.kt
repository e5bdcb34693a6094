/*
 * Builds a WorkspaceAttributes snapshot from three probes run in sequence: languages from the
 * filename index, build systems found on disk under the content roots, and a size band from
 * counting content files. Each probe takes its own read action, so the three answers can reflect
 * slightly different project states.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.bootstrap.detectWorkspaceBuildSystems
import com.welterex.neo.platform.facade.bootstrap.workspaceLanguageByExtension
import com.welterex.neo.platform.facade.workspace.WorkspaceAttribute
import com.welterex.neo.platform.facade.workspace.WorkspaceAttributes
import com.welterex.neo.platform.facade.workspace.WorkspaceBuildSystem
import com.welterex.neo.platform.facade.workspace.WorkspaceLanguage
import com.welterex.neo.platform.facade.workspace.WorkspaceSizeBand
import com.welterex.neo.platform.facade.workspace.determinedOf
import com.welterex.neo.platform.facade.workspace.unknown
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Computable
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.ProjectScope
import com.intellij.util.application
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

/**
 * Read-only detectors for the workspace's languages, build systems and size.
 *
 * A detector that cannot answer reports its attribute as unknown rather than guessing.
 */
object IntellijWorkspaceAttributes {

    /** Time budget for counting project files in a query. */
    private val QUERY_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(50)

    /** File count above which counting stops. */
    private const val MAX_SOURCE_FILES = 1_000_000L

    fun query(project: Project): WorkspaceAttributes {
        // The deadline is fixed here rather than in detectSizeBand. Time spent on languages and
        // build systems is therefore charged to the 50 ms budget, leaving less for counting.
        val deadlineNanos = System.nanoTime() + QUERY_BUDGET_NANOS
        val languages = detectLanguages(project)
        val buildSystems = detectBuildSystems(project)
        val sizeBand = detectSizeBand(project, deadlineNanos)
        return WorkspaceAttributes(languages, buildSystems, sizeBand)
    }

    /**
     * Languages come from the extensions of names in the filename index over project content.
     * In dumb mode the index is not available, so the answer is unknown.
     */
    private fun detectLanguages(project: Project): WorkspaceAttribute<Set<WorkspaceLanguage>> {
        if (DumbService.getInstance(project).isDumb) return unknown()
        return try {
            readAction {
                // An insertion-ordered set. Languages keep the order in which their first matching
                // name is visited, and repeats from many files collapse.
                val languages = LinkedHashSet<WorkspaceLanguage>()
                FilenameIndex.processAllFileNames(
                    { name ->
                        // Map the last extension of the name; keep iterating over all names.
                        val extension = name.substringAfterLast('.', "").lowercase()
                        workspaceLanguageByExtension[extension]?.let(languages::add)
                        true
                    },
                    ProjectScope.getContentScope(project),
                    null,
                )
                // An empty set is still determined, not unknown: the index answered, and no name
                // mapped to a language.
                determinedOf(languages)
            }
        } catch (_: IndexNotReadyException) {
            // The dumb-mode check races the indexer, so the index can still refuse mid-iteration.
            unknown()
        }
    }

    /** Build systems detected in each content root, merged. */
    private fun detectBuildSystems(project: Project): WorkspaceAttribute<Set<WorkspaceBuildSystem>> {
        // Paths are collected under a read lock, but the disk probing below runs outside it.
        val contentRoots = readAction { ProjectRootManager.getInstance(project).contentRoots.map { it.toNioPath() } }
        // Results from all roots are merged without duplicates. With no content roots, the answer
        // is a determined empty set.
        val buildSystems = contentRoots
            .flatMapTo(LinkedHashSet<WorkspaceBuildSystem>()) { root ->
                detectWorkspaceBuildSystems(root)
            }
        return determinedOf(buildSystems)
    }

    /**
     * Counts project content files. The size is unknown if the deadline passes before counting ends.
     */
    private fun detectSizeBand(project: Project, deadlineNanos: Long): WorkspaceAttribute<WorkspaceSizeBand> =
        readAction {
            var count = 0L
            var budgetExpired = false
            // Returning false from the processor stops the iteration.
            ProjectRootManager.getInstance(project).fileIndex.iterateContent { _ ->
                count += 1
                when {
                    // Exceeding the cap stops counting without marking the result unknown. For
                    // example, with two million files the count stops at 1,000,001 and the band is
                    // computed from that number.
                    count > MAX_SOURCE_FILES -> false
                    System.nanoTime() >= deadlineNanos -> {
                        budgetExpired = true
                        false
                    }
                    else -> true
                }
            }
            // Only running out of time yields unknown. A file visited after expiry is counted, but
            // the count is then discarded.
            if (budgetExpired) {
                unknown()
            } else {
                determinedOf(WorkspaceSizeBand.forFileCount(count))
            }
        }

    /**
     * Runs the block under the application read lock and returns its value. The calling thread
     * blocks while a write action holds the lock.
     */
    private fun <T> readAction(action: () -> T): T =
        application.runReadAction(Computable { action() })
}
