/*
 * Gives changed-file content a single showDiff action; the factory wraps a lambda so every call
 * runs onShowDiff directly.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Immutable

@Immutable
interface ChangedFileScope {

    /**
     * Показывает diff изменённого файла.
     * */
    fun showDiff()
}

internal fun ChangedFileScope(
    onShowDiff: () -> Unit,
) = object : ChangedFileScope {
    override fun showDiff() {
        onShowDiff()
    }
}
