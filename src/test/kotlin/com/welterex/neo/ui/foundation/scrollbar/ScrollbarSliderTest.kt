/*
 * Tests ScrollbarSlider, which maps a ScrollbarAdapter's content and viewport sizes onto a track
 * of pixels. It covers the thumb's range, page steps, jumps that center the thumb, and drags. The
 * shared content is 1000 units seen through a 250-unit viewport, on a 100-pixel track.
 */
package com.welterex.neo.ui.foundation.scrollbar

import androidx.compose.foundation.v2.ScrollbarAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class ScrollbarSliderTest {
    /** Content of 1000px seen through a 250px viewport. */
    private class Content(override var scrollOffset: Double = 0.0) : ScrollbarAdapter {
        override val contentSize = 1000.0
        override val viewportSize = 250.0
        override suspend fun scrollTo(scrollOffset: Double) { this.scrollOffset = scrollOffset }
    }

    /**
     * An unconfined dispatcher runs launched scrolls at once on the calling thread, so drag
     * effects show without waiting.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    private fun slider(content: Content, track: Int = 100, minThumb: Float = 10f) =
        ScrollbarSlider(content, { track }, minThumb, scope)

    @Test
    fun `the thumb shows the visible share at the scrolled share of the free track`() {
        // The thumb takes 250/1000 of 100 = 25 px; at the maximum offset of 750 it fills 75 until
        // 100.
        assertEquals(0 until 25, slider(Content()).thumbPixels)
        assertEquals(75 until 100, slider(Content(750.0)).thumbPixels)
        assertEquals(0 until 40, slider(Content(), minThumb = 40f).thumbPixels)
        // Content of 200 fits inside the 250 viewport, so there is nothing to scroll.
        assertFalse(ScrollbarSlider(object : ScrollbarAdapter by Content() { override val contentSize = 200.0 }, { 100 }, 10f, scope).canScroll)
    }

    @Test
    fun `pages and jumps scroll within the content`() = runBlocking {
        val content = Content(700.0)
        val slider = slider(content)
        // A page is one viewport: 700 + 250 is clamped to 750, then 750 - 250 = 500.
        slider.scrollByPage(1)
        assertEquals(750.0, content.scrollOffset)
        slider.scrollByPage(-1)
        assertEquals(500.0, content.scrollOffset)
        // Centering at 50 puts the thumb start at 37.5 of the 75 px of free track, which is half,
        // so the offset is 0.5 × 750 = 375.
        slider.scrollToThumbCenteredAt(50f)
        assertEquals(375.0, content.scrollOffset)
        slider.scrollToThumbCenteredAt(0f)
        assertEquals(0.0, content.scrollOffset)
    }

    @Test
    fun `a drag moves the content by the thumb's travel`() {
        val content = Content()
        val slider = slider(content)
        slider.onDragStarted()
        // 15 px of 75 free pixels is one fifth of 750, so 150; a 500 px drag is clamped at 750.
        slider.onDragDelta(15f)
        assertEquals(150.0, content.scrollOffset)
        slider.onDragDelta(500f)
        assertEquals(750.0, content.scrollOffset)
    }
}
