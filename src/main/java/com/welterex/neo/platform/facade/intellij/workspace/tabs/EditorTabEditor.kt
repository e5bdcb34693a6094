/*
 * Hosts one editor tab's content in the IDE editor area. The panel starts empty, and show later
 * fills it with the view that the registered content builds for this tab's id and lifetime. The
 * view's inline actions go into the group returned by getTabActions, while its overflow actions
 * stay readable through overflowActions. dispose undoes show: it marks the editor disposed so a
 * late show returns early, empties the panel and both action sets, and terminates the lifetime.
 * The editor always reports itself unmodified and valid, and it ignores state and property
 * listeners.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.welterex.neo.platform.facade.intellij.workspace.OffscreenSafePanel
import com.welterex.neo.platform.facade.intellij.workspace.UiActionAdapter
import com.welterex.neo.platform.facade.workspace.UiActionPlacement
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.util.UserDataHolderBase

import java.awt.BorderLayout
import java.awt.event.MouseWheelListener
import java.beans.PropertyChangeListener

import javax.swing.JComponent

import mu.KotlinLogging

/**
 * The [FileEditor] of one [EditorTabFile]. [show] binds the content's view for this tab once it is
 * called; [dispose] clears the panel and actions and terminates the lifetime handed to the view.
 */
internal class EditorTabEditor(
    private val tabs: IntellijEditorTabs,
    private val file: EditorTabFile,
) : UserDataHolderBase(), FileEditor {

    private val panel = OffscreenSafePanel().apply {
        // Wheel events over the editor are consumed here and go no further.
        addMouseWheelListener(MouseWheelListener { it.consume() })
    }

    /** The content's overflow actions, set by [show] and cleared by [dispose]. */
    @Volatile
    var overflowActions: List<UiActionAdapter> = emptyList()
        private set

    /** Owned by this editor and handed to the view; terminated in [dispose]. */
    private val lifetime = tabs.editorLifetime()

    /**
     * If dispose runs before the start callback calls show, this flag makes show return instead of
     * binding a view to a lifetime that has already been terminated.
     */
    @Volatile
    private var disposed = false

    /**
     * Binds the content's view into the panel and collects its actions. Does nothing once disposed,
     * and leaves the tab empty if the content has not registered yet.
     */
    fun show() {
        if (disposed) return
        // A null value means no content has registered, so the panel stays empty and no actions
        // are collected.
        val content = tabs.content.value ?: run {
            logger.warn { "Editor tab ${file.id} shown before its content registered" }
            return
        }
        logger.info { "Editor tab view created: ${file.id}" }

        // The view receives this editor's lifetime, so whatever it ties to that lifetime ends when
        // dispose calls terminate.
        val view = content.view(file.id, lifetime)
        panel.add(view.component, BorderLayout.CENTER)
        // Adding a child to a container that may already be laid out needs revalidate, so that
        // Swing recomputes the layout and shows the view.
        panel.revalidate()

        // Inline actions go into the tab's action group; overflow actions are kept for later lookup.
        val actions = view.actions
        // For example, actions placed INLINE, OVERFLOW and INLINE give two entries in tabActions
        // and one in overflowActions.
        tabActions.addAll(actions.filter { it.placement == UiActionPlacement.INLINE }.map(::UiActionAdapter))
        overflowActions = actions.filter { it.placement == UiActionPlacement.OVERFLOW }.map(::UiActionAdapter)
    }

    override fun getComponent(): JComponent = panel

    /**
     * This is the view component once show has added it; before that, the panel has no children
     * and null is returned.
     */
    override fun getPreferredFocusedComponent(): JComponent? = panel.components.firstOrNull() as? JComponent

    override fun getName(): String = file.name

    override fun getFile(): EditorTabFile = file

    // Views carry no editable state and are never modified, saved, or restored.
    override fun setState(state: FileEditorState) = Unit
    override fun isModified(): Boolean = false
    override fun isValid(): Boolean = true

    override fun addPropertyChangeListener(listener: PropertyChangeListener) = Unit
    override fun removePropertyChangeListener(listener: PropertyChangeListener) = Unit

    // Children are read afresh on every request, so actions added in `show` appear whenever the group
    // is queried next.
    private val tabActions = object : DefaultActionGroup() {
        override fun getChildren(e: AnActionEvent?): Array<AnAction> {
            // When the platform passes no event, the application-wide ActionManager supplies the
            // children instead.
            val actionManager = e?.actionManager ?: ActionManager.getInstance()
            return getChildren(actionManager)
        }
    }

    override fun getTabActions(): ActionGroup = tabActions

    override fun dispose() {
        logger.info { "Editor tab view disposed: ${file.id}" }
        disposed = true
        // Removing the view component detaches it from the editor before the lifetime it was built
        // with ends.
        panel.removeAll()
        tabActions.removeAll()
        overflowActions = emptyList()
        // Termination comes last, after the panel and actions no longer reference the view.
        lifetime.terminate()
    }
}

private val logger = KotlinLogging.logger {}
