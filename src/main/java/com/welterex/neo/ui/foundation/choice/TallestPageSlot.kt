/*
 * Private enum whose only slot value is Content.
 */
package com.welterex.neo.ui.foundation.choice

private enum class TallestPageSlot {
    Content,
}
