/*
 * Pairs an option's value with its display label and optional description.
 */
package com.welterex.neo.frontend.chat.presentation.state

data class ElicitationOptionUiState(
    val value: String,
    val label: String,
    val description: String? = null,
)
