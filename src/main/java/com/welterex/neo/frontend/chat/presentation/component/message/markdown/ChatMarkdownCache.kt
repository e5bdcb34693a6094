/*
 * Caches parsed markdown so that re-rendering the same text skips parsing. Both entry points check
 * the cache first, parse on a miss (`parseAsync` parses on `Dispatchers.Default`), then store the
 * result. A result is stored only when the caller marks it cacheable and parsing succeeded. The
 * map holds at most `MAX_ENTRIES` results.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Stable
import com.mikepenz.markdown.model.State
import com.mikepenz.markdown.model.parseMarkdown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Stable
class ChatMarkdownCache {

    // Access-ordered LRU map keyed by the text's hash code.
    private val parsed = object : LinkedHashMap<Int, State.Success>(64, 0.75f, true) {
        // Runs after each insert, so the 65th distinct entry evicts whichever entry was read or
        // written least recently.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, State.Success>): Boolean = size > MAX_ENTRIES
    }

    fun parse(text: String, cacheable: Boolean): State {
        cached(text)?.let { return it }
        val result = parseMarkdown(text, false)
        store(text, cacheable, result)
        return result
    }

    suspend fun parseAsync(text: String, cacheable: Boolean): State {
        cached(text)?.let { return it }
        val result = withContext(Dispatchers.Default) { parseMarkdown(text, false) }
        store(text, cacheable, result)
        return result
    }

    // The content check guards against hash collisions.
    private fun cached(text: String): State.Success? {
        return parsed[text.hashCode()].takeIf { it?.content == text }
    }

    private fun store(text: String, cacheable: Boolean, result: State) {
        // Results that fail to parse or are not cacheable are never kept, so every later call
        // parses them again.
        if (cacheable && result is State.Success) parsed[text.hashCode()] = result
    }
}
