package com.welterex.neo.platform.facade.workspace

import javax.swing.JComponent
import kotlinx.coroutines.flow.StateFlow

/**
 * A toolbar action for a tool window. [isBusy] shows an in-button spinner.
 * [description], when set, describes the action.
 *
 * [isSelected], when non-null, renders the action as a toggle: the button stays
 * lit while it returns true. [placement] routes the action either inline or into
 * the tool window's overflow popup. [label], when set, replaces [text] in that menu.
 *
 * The action's behavior is the [onPerform] callback.
 */
class UiAction(
    val text: () -> String,
    val icon: ActionIcon,
    val description: (() -> String)? = null,
    val isEnabled: () -> Boolean = { true },
    val isBusy: StateFlow<Boolean> = NotBusy,
    val isSelected: (() -> Boolean)? = null,
    val placement: UiActionPlacement = UiActionPlacement.INLINE,
    val label: (() -> String)? = null,
    /** A pending-attention marker overlaid on the button, null when clean. */
    val badge: () -> ActionBadge? = { null },
    /** The action's popup content, built with a callback that closes the popup.
     *  Null = a plain click performs. */
    val popup: ((onClose: () -> Unit) -> JComponent)? = null,
    /** The click behavior. */
    val onPerform: () -> Unit = {},
)
