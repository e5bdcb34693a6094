/*
 * Helpers that read file text, list a path's ancestors, find files by extension or by exact name,
 * and list subdirectories breadth-first. I/O failures never escape as exceptions: they become null
 * or an empty list. Every listing is sorted, so results come out in a stable order. The
 * followLinks flag decides both whether a walk follows symbolic links and whether a link counts as
 * a matching file.
 */
package com.welterex.neo.plugin.backend.facade.scan

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.streams.asSequence

private const val MARKDOWN_EXTENSION = "md"

/**
 * Missing paths, directories and unreadable files all give null, so a caller cannot tell these
 * cases apart.
 */
fun Path.readableText(): String? = if (Files.isRegularFile(this)) {
    try {
        readText()
    } catch (_: IOException) {
        null
    }
} else {
    null
}

/**
 * The sequence ends when the parent of the root is null, and the reversal puts the root first. For
 * example, /a/./b gives [/, /a, /a/b].
 */
fun Path.ancestorsFromRoot(): List<Path> = generateSequence(toAbsolutePath().normalize()) { it.parent }
    .toList()
    .reversed()

/**
 * The whole tree is walked, and the extension must equal the constant exactly, so the comparison
 * is case-sensitive.
 */
fun Path.markdownFilesIn(followLinks: Boolean): List<Path> = walkFiles(Int.MAX_VALUE, followLinks) { path ->
    path.extension == MARKDOWN_EXTENSION
}

/**
 * The depth follows Files.walk rules: 0 visits only this path, and 1 visits its direct children.
 */
fun Path.filesNamed(name: String, maxDepth: Int, followLinks: Boolean): List<Path> = walkFiles(maxDepth, followLinks) { path ->
    path.name == name
}

private fun Path.walkFiles(maxDepth: Int, followLinks: Boolean, accept: (Path) -> Boolean): List<Path> {
    // A linked root is never entered when links are not followed.
    if (!followLinks && Files.isSymbolicLink(this)) {
        return emptyList()
    }
    if (!Files.isDirectory(this)) {
        return emptyList()
    }
    val options = if (followLinks) arrayOf(FileVisitOption.FOLLOW_LINKS) else emptyArray()
    return try {
        // The use block closes the stream and releases directory handles. Errors raised during
        // iteration arrive as UncheckedIOException, which is why there is a second catch.
        Files.walk(this, maxDepth, *options).use { files ->
            files
                .asSequence()
                .filter { accept(it) && it.isScannedFile(followLinks) }
                .sorted()
                .toList()
        }
    } catch (_: IOException) {
        emptyList()
    } catch (_: UncheckedIOException) {
        emptyList()
    }
}

/**
 * When links are not followed, a symbolic link to a regular file is rejected.
 */
private fun Path.isScannedFile(followLinks: Boolean): Boolean = if (followLinks) {
    Files.isRegularFile(this)
} else {
    Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS)
}

/**
 * The start directory itself is not included. A skipped directory's subtree is never queued.
 */
fun Path.directoriesBelow(skip: (Path) -> Boolean): List<Path> {
    val found = mutableListOf<Path>()
    val queue = ArrayDeque<Path>()
    queue.add(this)
    while (queue.isNotEmpty()) {
        val children = queue.removeFirst().childDirectories().filterNot(skip)
        found.addAll(children)
        queue.addAll(children)
    }
    return found
}

/**
 * Symbolic links are excluded, so the queue only ever holds real directories.
 */
private fun Path.childDirectories(): List<Path> = try {
    listDirectoryEntries()
        .filter { child ->
            !Files.isSymbolicLink(child) && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
        }
        .sortedBy { it.name }
} catch (_: IOException) {
    emptyList()
}
