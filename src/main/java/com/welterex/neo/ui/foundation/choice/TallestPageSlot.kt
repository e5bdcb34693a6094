/*
 * Private enum whose only slot value is Content.
 */
package com.welterex.neo.ui.foundation.choice

internal enum class TallestPageSlot {
    Content,
}
