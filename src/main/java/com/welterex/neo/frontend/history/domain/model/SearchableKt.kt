@file:JvmName("SearchableKt")

package com.welterex.neo.frontend.history.domain.model

import com.welterex.neo.ui.foundation.text.searchMatch

/** Whether any of this entity's [Searchable.searchFields] matches [query]. */
fun Searchable.matches(query: String): Boolean = searchFields.any { searchMatch(it, query) != null }
