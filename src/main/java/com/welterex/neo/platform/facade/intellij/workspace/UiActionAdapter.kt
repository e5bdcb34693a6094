/*
 * Adapts a UiAction into a DumbAwareAction that is also Toggleable. The constructor seeds the
 * template presentation from the action's text, description and icon. update recomputes the live
 * presentation each time the platform asks, reading the UiAction lambdas and its isBusy flow
 * afresh. actionPerformed either calls onPerform or builds and shows a popup from the action's
 * popup builder.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.ActionBadge
import com.welterex.neo.platform.facade.workspace.UiAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.IconManager
import com.intellij.util.ui.JBUI
import javax.swing.Icon

/**
 * Bridges a platform-neutral [UiAction] to an IntelliJ action.
 *
 * [update] refreshes text, description, enablement, the busy spinner, the badge and the optional
 * [Toggleable] state. When [UiAction.popup] is set, `actionPerformed` shows its content in a popup
 * instead of running [UiAction.onPerform].
 */
class UiActionAdapter(
    private val action: UiAction,
) : DumbAwareAction(action.text(), action.description?.invoke(), action.icon.toPlatformIcon()),
    Toggleable {

    init {
        // Actions with a label show their text in the toolbar.
        if (action.label != null) templatePresentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    }

    override fun update(event: AnActionEvent) {
        val p = event.presentation
        // When a label is present it overrides text in the live presentation; text remains the
        // fallback.
        val label = action.label?.invoke() ?: action.text()
        p.text = label
        p.description = action.description?.invoke()

        // While busy, a spinner replaces both the enabled and the disabled icon.
        val busy = action.isBusy.value
        p.isEnabled = action.isEnabled()
        // The badge is always laid over the template icon rather than the current one, so repeated
        // updates never stack badges.
        p.icon = if (busy) AnimatedIcon.Default.INSTANCE else badged(templatePresentation.icon)
        // Outside the busy state this clears any spinner that an earlier busy update left as the
        // disabled icon.
        p.disabledIcon = if (busy) AnimatedIcon.Default.INSTANCE else null

        // Selection is written only when isSelected is provided, which leaves non-toggle actions'
        // selection state untouched.
        action.isSelected?.let { Toggleable.setSelected(p, it()) }
    }

    /** Overlays the action's badge, if any, on [icon] in the current theme's badge color. */
    private fun badged(icon: Icon?): Icon? {
        icon ?: return null
        val badge = action.badge() ?: return icon
        val color = when (badge) {
            ActionBadge.SUCCESS -> JBUI.CurrentTheme.IconBadge.SUCCESS
            ActionBadge.WARNING -> JBUI.CurrentTheme.IconBadge.WARNING
            ActionBadge.ERROR -> JBUI.CurrentTheme.IconBadge.ERROR
        }
        return IconManager.getInstance().withIconBadge(icon, color)
    }

    /**
     * BGT makes update run on a background thread, so the UiAction lambdas it calls must not
     * require the event dispatch thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(event: AnActionEvent) {
        val popupBuilder = action.popup
        if (popupBuilder == null) {
            action.onPerform()
            return
        }
        // The content receives a callback that closes the popup.
        var popup: JBPopup? = null
        // popup is still null while the builder runs. The close callback reads it lazily, so it
        // takes effect once the popup below is assigned.
        val content = popupBuilder { popup?.cancel() }
        popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(content, content)
            .setRequestFocus(true)
            .setFocusable(true)
            .setResizable(true)
            .setMovable(true)
            .setCancelOnClickOutside(true)
            .createPopup()
        // Anchor under the invoking component when there is one, otherwise use the data context.
        val component = event.inputEvent?.component
        if (component != null) popup.showUnderneathOf(component)
        else popup.showInBestPositionFor(event.dataContext)
    }
}
