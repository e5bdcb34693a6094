/*
 * Tests the state holders behind disclosures. InlineExpansionHostState keeps at most one expanded
 * target and tracks hover and the last scroll point. AccordionScopeImpl records tab registrations.
 * NavigationController switches between a base screen and destinations, and parseRoutes checks
 * route declarations. Each test drives fresh state through ordered calls.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.ui.geometry.Offset
import com.welterex.neo.ui.foundation.expansion.ExpansionTarget
import com.welterex.neo.ui.foundation.expansion.InlineExpansionHostState
import com.welterex.neo.ui.foundation.navigation.NavigationController
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DisclosureStateTest {
    @Test
    fun `one inline expansion at a time, hidden only by its own target`() {
        val host = InlineExpansionHostState()
        val first = ExpansionTarget()
        val second = ExpansionTarget()
        host.show(first)
        host.expansionHovered = true
        // Showing a second target replaces the first and clears the hover flag set while the first
        // was shown.
        host.show(second)
        assertSame(second, host.expandedTarget)
        assertFalse(host.expansionHovered)
        // Hiding a target that is not shown changes nothing.
        host.hide(first)
        assertSame(second, host.expandedTarget)
        host.hide(second)
        assertNull(host.expandedTarget)
    }

    @Test
    fun `accordion entries keep the first registration of each key, in order`() {
        val scope = AccordionScopeImpl<String>().apply {
            tab("a", visible = true) { _, _ -> }
            tab("b", visible = false) { _, _ -> }
            // A repeated key is ignored outright, so "a" keeps visible = true from its first
            // registration.
            tab("a", visible = false) { _, _ -> }
        }
        assertEquals(listOf("a" to true, "b" to false), scope.tabs.map { it.key to it.visible })
    }

    @Test
    fun `a scroll drops the hover and is forgotten once the pointer moves away`() {
        val host = InlineExpansionHostState()
        host.expansionHovered = true
        // A scroll records where it happened and drops the hover.
        host.scrolled(Offset(10f, 10f))
        assertFalse(host.expansionHovered)
        // A move of one pixel on each axis keeps the scroll point; a move of three pixels along x
        // forgets it.
        host.moved(Offset(11f, 11f))
        assertEquals(Offset(10f, 10f), host.scrolledAt)
        host.moved(Offset(13f, 10f))
        assertNull(host.scrolledAt)
    }

    @Test
    fun `navigation toggles and closes only the destination on screen`() {
        // "screen" is the destination current starts on, and it returns there when a shown
        // destination is toggled off.
        val nav = NavigationController("screen")
        nav.toggle("a")
        assertEquals("a", nav.current.value)
        // Closing a destination that is not on screen does nothing.
        nav.close("b")
        assertEquals("a", nav.current.value)
        // Opening "b" replaces "a", and toggling "b" then closes it back to the screen.
        nav.open("b")
        nav.toggle("b")
        assertEquals("screen", nav.current.value)
    }

    @Test
    fun `overlay routes need one screen, unique destinations and a top or bottom edge`() {
        val routes = parseRoutes<String> {
            screen {}
            overlay("a", OpenEdge.Top, "a") {}
            overlay("b", OpenEdge.Bottom, "b") {}
        }
        assertEquals(listOf("a", "b"), routes.overlays.map { it.destination })
        // Routes without a screen are rejected, as are a repeated destination and the Both edge.
        assertThrows<IllegalArgumentException> { parseRoutes<String> { overlay("a", OpenEdge.Top, "a") {} } }
        assertThrows<IllegalArgumentException> {
            parseRoutes<String> { screen {}; overlay("a", OpenEdge.Top, "a") {}; overlay("a", OpenEdge.Bottom, "b") {} }
        }
        assertThrows<IllegalArgumentException> { parseRoutes<String> { screen {}; overlay("a", OpenEdge.Both, "a") {} } }
    }
}
