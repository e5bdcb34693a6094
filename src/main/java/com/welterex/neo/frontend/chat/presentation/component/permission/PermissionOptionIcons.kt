/*
 * Maps each permission option glyph to one of four SVG icons bundled as class-path resources. The
 * icon keys are built once in a private object, so the mapping below only hands out shared
 * instances.
 */
package com.welterex.neo.frontend.chat.presentation.component.permission

import com.welterex.neo.frontend.chat.presentation.state.PermissionOptionGlyph
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/**
 * 权限选项的 SVG 图标键；`owner` 用本对象的 Java class 作为 [PathIconKey] 的资源定位类。
 */
private object PermissionOptionIcons {
    /**
     * All four keys share this class, so each relative SVG path resolves against the same resource
     * location.
     */
    private val owner = PermissionOptionIcons::class.java

    /**
     * The "once" glyphs use the plain check and cross; the "always" glyphs use the circled
     * variants below.
     */
    val Check: PathIconKey = PathIconKey("icons/permission/check.svg", owner)
    val Cross: PathIconKey = PathIconKey("icons/permission/cross.svg", owner)
    val CheckCircle: PathIconKey = PathIconKey("icons/permission/checkCircle.svg", owner)
    val CrossCircle: PathIconKey = PathIconKey("icons/permission/crossCircle.svg", owner)
}

/**
 * [PermissionOptionGlyph] -> [IconKey]；[PermissionOptionGlyph.NONE] 无图标。
 */
internal fun PermissionOptionGlyph.iconKey(): IconKey? = when (this) {
    // There is no else branch, so any new glyph value needs its own mapping here before this
    // compiles.
    PermissionOptionGlyph.ALLOW_ONCE -> PermissionOptionIcons.Check
    PermissionOptionGlyph.ALLOW_ALWAYS -> PermissionOptionIcons.CheckCircle
    PermissionOptionGlyph.REJECT_ONCE -> PermissionOptionIcons.Cross
    PermissionOptionGlyph.REJECT_ALWAYS -> PermissionOptionIcons.CrossCircle
    PermissionOptionGlyph.NONE -> null
}
