/*
 * Returns its two arguments as one Pair, unchanged, as a two-argument suspend function object.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.ui.foundation.text.UiText

/** Pairs the refreshing flag with the current error. */
internal object RefreshErrorPair : suspend (Boolean, UiText) -> Pair<Boolean, UiText> {

    override suspend fun invoke(refreshing: Boolean, error: UiText): Pair<Boolean, UiText> = Pair(refreshing, error)
}
