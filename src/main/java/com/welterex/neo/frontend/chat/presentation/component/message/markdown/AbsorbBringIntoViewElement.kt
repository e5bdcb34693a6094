/*
 * Supplies the one stateless modifier element that installs an AbsorbBringIntoViewNode, and update
 * has nothing to copy.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.ui.node.ModifierNodeElement

internal object AbsorbBringIntoViewElement : ModifierNodeElement<AbsorbBringIntoViewNode>() {
    override fun create(): AbsorbBringIntoViewNode = AbsorbBringIntoViewNode()

    override fun update(node: AbsorbBringIntoViewNode) = Unit

    override fun hashCode(): Int = "AbsorbBringIntoView".hashCode()

    /**
     * Equality is identity with this singleton, so Compose reuses the existing node.
     */
    override fun equals(other: Any?): Boolean = other === this
}
