/*
 * Defines the receiver for changes-tab content, combining the showText flag with accept-all and
 * revert-all actions. The factory captures these values and sends each action call to its lambda.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Immutable

@Immutable
interface ChangesTabScope {

    /**
     * Можно ли показывать текст в кнопках.
     */
    val showText: Boolean

    /**
     * Принимает все изменения.
     */
    fun acceptAll()

    /**
     * Отменяет все изменения.
     */
    fun revertAll()
}

internal fun ChangesTabScope(
    showText: Boolean,
    onAcceptAll: () -> Unit,
    onRevertAll: () -> Unit,
) = object : ChangesTabScope {

    // The value is captured once at creation, so the scope must be rebuilt for it to change.
    override val showText: Boolean = showText

    override fun acceptAll() {
        onAcceptAll()
    }

    override fun revertAll() {
        onRevertAll()
    }
}
