/*
 * Saves review comments to a versioned JSON file and restores them, dropping any entry whose
 * fields are missing or invalid. Call load before relying on write. If load finds a version other
 * than CURRENT_VERSION, it sets a flag that turns every later write into a no-op, so a file in an
 * unknown format is never overwritten. Loaded comments always come back with status CURRENT.
 */
package com.welterex.neo.frontend.review

import com.welterex.neo.frontend.storage.JsonFileStore
import java.nio.file.Path
import java.util.UUID
import kotlin.time.Instant
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

private const val CURRENT_VERSION = 1

/**
 * Speichert Review-Kommentare als JSON-Dokument.
 * Nach dem Laden einer unbekannten Dokumentversion wird nicht mehr geschrieben.
 */
class ReviewRepository(file: Path) {
    private val store = JsonFileStore(file, ReviewDocument::class.java)

    /**
     * Volatile, so a flag set by load is visible to write on another thread. Nothing here ever
     * clears it.
     */
    @Volatile
    private var foreignVersion = false

    suspend fun load(): List<ReviewComment> {
        // A null read returns an empty list and leaves writes enabled.
        val document = store.read() ?: return emptyList()
        if (document.version != CURRENT_VERSION) {
            logger.warn { "Unknown review version ${document.version ?: "missing"}; review is not persisted" }
            foreignVersion = true
            return emptyList()
        }
        // Each entry is converted on its own. A null result or a thrown exception, such as a
        // malformed UUID, drops only that entry.
        return document.comments.orEmpty().mapNotNull { dto -> runCatching { dto.toDomain() }.getOrNull() }
    }

    suspend fun write(comments: Collection<ReviewComment>) {
        if (foreignVersion) return
        store.write(ReviewDocument(CURRENT_VERSION, comments.map { it.toDto() }))
    }

    private fun ReviewCommentDto.toDomain(): ReviewComment? {
        if (id == null || path == null || startLine == null || endLine == null || text == null || rangeSnapshot == null || createdAtMillis == null) return null
        return ReviewComment(
            id = ReviewCommentId(UUID.fromString(id)),
            anchor = ReviewAnchor(Path.of(path), ReviewLines.of(startLine, endLine) ?: return null),
            text = ReviewCommentText.of(text) ?: return null,
            rangeSnapshot = rangeSnapshot,
            status = ReviewStatus.CURRENT,
            visibility = ReviewVisibility.entries.firstOrNull { it.name == visibility } ?: ReviewVisibility.SHOWN,
            createdAt = Instant.fromEpochMilliseconds(createdAtMillis),
        )
    }

    private fun ReviewComment.toDto(): ReviewCommentDto = ReviewCommentDto(
        id = id.value.toString(),
        path = anchor.path.toString(),
        startLine = anchor.lines.start,
        endLine = anchor.lines.end,
        text = text.value,
        rangeSnapshot = rangeSnapshot,
        visibility = visibility.name,
        createdAtMillis = createdAt.toEpochMilliseconds(),
    )

    private data class ReviewDocument(
        val version: Int?,
        val comments: List<ReviewCommentDto>?,
    )

    private data class ReviewCommentDto(
        val id: String?,
        val path: String?,
        val startLine: Int?,
        val endLine: Int?,
        val text: String?,
        val rangeSnapshot: String?,
        val visibility: String?,
        val createdAtMillis: Long?,
    )

    companion object {
        // Resolved against the working directory, so /w becomes /w/.neo/review.json.
        fun workspaceFile(workingDirectory: Path): Path = workingDirectory.resolve(".neo/review.json")
    }
}
