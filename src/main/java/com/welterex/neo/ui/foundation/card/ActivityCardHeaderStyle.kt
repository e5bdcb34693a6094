/*
 * The two header presentations an activity card can choose between.
 */
package com.welterex.neo.ui.foundation.card

enum class ActivityCardHeaderStyle {
    Disclosure,
    HoverRow,
}
