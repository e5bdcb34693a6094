package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.ui.text.AnnotatedString
import com.welterex.neo.ui.foundation.text.matchHighlighted
import com.welterex.neo.ui.foundation.text.searchMatch

/** Highlights the search match of [query] in [text], or returns [text] unstyled when there is none. */
internal fun highlighted(
    text: String,
    query: String,
): AnnotatedString =
    searchMatch(text, query)?.let { matchHighlighted(text, it) } ?: AnnotatedString(text)
