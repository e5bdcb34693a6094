// Stand-in for Jewel's Orientation (org.jetbrains.jewel.ui): the axis of a divider.
package org.jetbrains.jewel.ui

enum class Orientation { Horizontal, Vertical }
