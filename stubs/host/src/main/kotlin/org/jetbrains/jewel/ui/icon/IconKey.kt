// Stand-in for Jewel's icon keys (org.jetbrains.jewel.ui.icon): names an icon by its resource path.
package org.jetbrains.jewel.ui.icon

interface IconKey {
    val path: String
}

class PathIconKey(override val path: String, val iconClass: Class<*>) : IconKey {
    override fun equals(other: Any?): Boolean = other is PathIconKey && other.path == path
    override fun hashCode(): Int = path.hashCode()
    override fun toString(): String = "PathIconKey($path)"
}
