/*
 * Review comments on editor ranges through the review service as the review container joins it:
 * add, edit, navigate, the outdated mark, removal of sent comments, delete, and the comments kept
 * in the review file across a restart.
 */
package com.welterex.neo.frontend.review

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ReviewJobsTest {
    private val dir: Path = Files.createTempDirectory("neo-review")
    private val source: Path = dir.resolve("Main.kt").also { Files.writeString(it, "one\ntwo\nthree\nfour\n") }
    private val store: Path = dir.resolve("review.json")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    private fun service() = ReviewService(scope, ReviewRepository(store)) { path ->
        path.takeIf(Files::exists)?.let(Files::readString)
    }

    private fun anchor(start: Int, end: Int) = ReviewAnchor(source, ReviewLines.of(start, end)!!)

    @AfterEach
    fun close() = scope.cancel()

    @Test
    fun `comments are added, edited, navigated, marked outdated, sent and deleted`() = runBlocking {
        val review = service()
        val second = review.add(anchor(3, 4), "check the loop")!!
        val first = review.add(anchor(1, 2), "rename this")!!
        assertNull(review.add(anchor(1, 1), "   "))
        // Listed in review order: by path, then by line.
        assertEquals(listOf(first, second), review.comments.value.map { it.id })

        review.edit(first, "rename this value")
        assertEquals("rename this value", review.comments.value.first().text.value)

        // Navigation wraps at both ends.
        assertEquals(second, review.next(first)!!.id)
        assertEquals(first, review.next(second)!!.id)
        assertEquals(second, review.previous(first)!!.id)
        assertEquals(first, review.next(null)!!.id)

        // Changing the commented lines marks only that comment outdated.
        Files.writeString(source, "ONE\ntwo\nthree\nfour\n")
        review.refresh(source)
        assertEquals(
            listOf(ReviewStatus.OUTDATED, ReviewStatus.CURRENT),
            review.comments.value.map { it.status },
        )

        // Sending removes what was sent unless it was edited meanwhile.
        val sent = review.comments.value
        review.edit(second, "check the loop bounds")
        review.remove(sent)
        assertEquals(listOf(second), review.comments.value.map { it.id })

        // Stored in the review file: a new service reads them back.
        val restarted = service()
        restarted.refresh(source)
        // The restarted service publishes what it loaded from its collector, which may lag behind.
        val reloaded = withTimeout(5_000) { restarted.comments.first { it.isNotEmpty() } }
        assertEquals(listOf("check the loop bounds"), reloaded.map { it.text.value })

        restarted.delete(second)
        assertEquals(emptyList<ReviewComment>(), restarted.comments.value)
    }

    @Test
    fun `a range past the end of the file gets no comment and a vanished file outdates it`() = runBlocking {
        val review = service()
        assertNull(review.add(anchor(4, 9), "too far"))
        val id = review.add(anchor(2, 2), "keep")!!
        Files.delete(source)
        review.refresh(source)
        assertEquals(ReviewStatus.OUTDATED, review.comments.value.single { it.id == id }.status)
    }
}
