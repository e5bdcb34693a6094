/*
 * Pairs a label and display style with the callback to run when the action is performed.
 */
package com.welterex.neo.platform.facade.workspace

/**
 * An action labelled [text] that runs [onPerform], shown either as a [Kind.BUTTON] or as a
 * [Kind.LINK].
 */
data class SettingsAction(val text: String, val kind: Kind, val onPerform: () -> Unit) {
    enum class Kind { BUTTON, LINK }
}
