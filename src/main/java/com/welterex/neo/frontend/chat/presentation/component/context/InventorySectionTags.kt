/*
 * Bundles four tag strings, one each for refresh, spinner, note and skeleton.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

internal data class InventorySectionTags(
    val refresh: String,
    val spinner: String,
    val note: String,
    val skeleton: String,
)
