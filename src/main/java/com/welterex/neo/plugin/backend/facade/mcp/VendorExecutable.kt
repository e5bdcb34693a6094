/*
 * Locates the vendor executable by walking a process tree below a root and testing each process's
 * command path with VendorMcpCli.isExecutable. The live-process overload passes ProcessHandle
 * accessors to a generic walker. The walker returns the single distinct matching path, or throws
 * FailureException when there are none or several.
 */
package com.welterex.neo.plugin.backend.facade.mcp

import com.welterex.neo.failure.BackendAdapterFailures
import com.welterex.neo.failure.FailureException
import java.nio.file.Path
import kotlin.streams.asSequence

/**
 * Finds the vendor's running executable among [root]'s descendants, by enumerating the live process
 * table instead of the PATH.
 */
fun findVendorExecutable(
    root: ProcessHandle,
    cli: VendorMcpCli,
): Path = findVendorExecutable(
    root = root,
    cli = cli,
    children = { it.children().asSequence() },
    command = { it.info().command().orElse(null) },
)

/**
 * The process-tree enumeration is injected; the production entry point wires it to the live
 * [ProcessHandle] handles.
 *
 * Matching walks every level breadth-first, but descendants of a match are not searched. More than one
 * distinct matching executable fails as ambiguous.
 */
fun <P> findVendorExecutable(
    root: P,
    cli: VendorMcpCli,
    children: (P) -> Sequence<P>,
    command: (P) -> String?,
): Path {
    // An insertion-ordered set means several processes running the same path count once, so two
    // copies of one binary still give size 1.
    val matches = linkedSetOf<Path>()
    // The root itself is never tested, only its descendants.
    val frontier = ArrayDeque(children(root).toList())
    while (frontier.isNotEmpty()) {
        val process = frontier.removeFirst()
        // A process with a null or empty command is treated as a non-match, and its children are
        // still searched.
        val path = command(process)?.takeIf { it.isNotEmpty() }?.let(Path::of)
        if (path != null && cli.isExecutable(path)) {
            matches.add(path)
            // Skipping the enqueue means a match's own descendants are never visited. For backend
            // → shell → vendor → vendor child, only the vendor counts.
            continue
        }
        frontier += children(process)
    }
    return when (matches.size) {
        0 -> throw FailureException(
            BackendAdapterFailures.VendorProcessNotFound(
                "No vendor executable among the backend descendants",
            ),
        )

        1 -> matches.single()

        // More than one distinct executable among the descendants is ambiguity, not a default to pick.
        else -> throw FailureException(
            BackendAdapterFailures.VendorProcessAmbiguous(
                matches = matches.size,
                detail = "${matches.size} different vendor executables among the backend descendants",
            ),
        )
    }
}
