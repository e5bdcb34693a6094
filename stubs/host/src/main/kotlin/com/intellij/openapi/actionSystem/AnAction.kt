// Stand-in for the IDE platform's actions: AnAction with its presentation, groups, the event an action gets
// (with the data of the place it was invoked from), and the registry of action ids.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.JComponent

enum class ActionUpdateThread { BGT, EDT }

class Presentation {
    var text: String? = null
    var description: String? = null
    var icon: Icon? = null
    var disabledIcon: Icon? = null
    var isEnabled: Boolean = true
    var isVisible: Boolean = true
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) {
            isEnabled = value
            isVisible = value
        }
    private val clientProperties = ConcurrentHashMap<Key<*>, Any>()

    fun <T : Any> putClientProperty(key: Key<T>, value: T?) {
        if (value == null) clientProperties.remove(key) else clientProperties[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?

    fun clone(): Presentation = Presentation().also {
        it.text = text
        it.description = description
        it.icon = icon
        it.disabledIcon = disabledIcon
        it.isEnabled = isEnabled
        it.isVisible = isVisible
        it.clientProperties.putAll(clientProperties)
    }
}

interface ShortcutSet

class CustomShortcutSet(vararg val keyStrokes: javax.swing.KeyStroke) : ShortcutSet

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
    val templatePresentation: Presentation = Presentation().also {
        it.text = text
        it.description = description
        it.icon = icon
    }

    var shortcutSet: ShortcutSet? = null
        private set

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)

    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    /**
     * The component argument is ignored in this stub, so the set is only stored in shortcutSet and
     * pressing its keys does nothing. On the IDE platform, this call binds the shortcut to the
     * component, so it fires the action while that component has focus.
     */
    @Suppress("UNUSED_PARAMETER")
    fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?) {
        this.shortcutSet = shortcutSet
    }

    companion object {
        @JvmField
        val EMPTY_ARRAY: Array<AnAction> = emptyArray()
    }
}

abstract class ActionGroup : AnAction() {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup() {
    private val actions = java.util.concurrent.CopyOnWriteArrayList<AnAction>()

    fun add(action: AnAction) {
        actions += action
    }

    fun addAll(actions: Collection<AnAction>) {
        this.actions += actions
    }

    fun removeAll() = actions.clear()

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = getChildren(e?.actionManager ?: ActionManager.getInstance())

    @Suppress("UNUSED_PARAMETER")
    fun getChildren(actionManager: ActionManager): Array<AnAction> = actions.toTypedArray()
}

class Separator private constructor() : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        private val instance = Separator()

        @JvmStatic
        fun getInstance(): Separator = instance
    }
}

interface Toggleable {
    companion object {
        @JvmField
        val SELECTED_KEY: Key<Boolean> = Key.create("selected")

        @JvmStatic
        fun setSelected(presentation: Presentation, selected: Boolean) = presentation.putClientProperty(SELECTED_KEY, selected)
    }
}

class DataKey<T> private constructor(val name: String) {
    override fun toString() = name

    companion object {
        private val keys = ConcurrentHashMap<String, DataKey<*>>()

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = keys.computeIfAbsent(name) { DataKey<T>(it) } as DataKey<T>
    }
}

fun interface DataContext {
    fun getData(dataId: String): Any?
}

@Suppress("UNCHECKED_CAST")
fun <T> DataContext.getData(key: DataKey<T>): T? = getData(key.name) as T?

/** Receives the data a component offers to actions; a null entry hides what an outer component offers. */
interface DataSink {
    fun <T : Any> set(key: DataKey<T>, data: T?)
    fun <T : Any> setNull(key: DataKey<T>)
}

interface UiDataProvider {
    fun uiDataSnapshot(sink: DataSink)
}

class AnActionEvent(
    val dataContext: DataContext,
    val presentation: Presentation,
    val place: String,
    val inputEvent: InputEvent?,
    val actionManager: ActionManager = ActionManager.getInstance(),
) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
}

class ActionManager {
    private val actions = ConcurrentHashMap<String, AnAction>()

    fun registerAction(id: String, action: AnAction) {
        actions[id] = action
    }

    fun unregisterAction(id: String) {
        actions.remove(id)
    }

    fun getAction(id: String): AnAction? = actions[id]

    fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

    /** Adds [action] to the group [groupId] (an `add-to-group` of plugin.xml), creating the group when missing. */
    fun addToGroup(groupId: String, action: AnAction) {
        (actions.getOrPut(groupId) { DefaultActionGroup() } as DefaultActionGroup).add(action)
    }

    val actionIds: Set<String> get() = actions.keys

    companion object {
        private val instance = ActionManager()

        @JvmStatic
        fun getInstance(): ActionManager = instance
    }
}

/**
 * Runs [this] as the host would for a click on [component]: updates a copy of its presentation with the
 * data of the place ([project], [extraData]), then performs it when enabled.
 */
fun AnAction.performFrom(project: Project?, component: JComponent?, event: ActionEvent?, extraData: Map<String, Any?> = emptyMap()) {
    val context = DataContext { id ->
        when {
            id in extraData -> extraData[id]
            id == CommonDataKeys.PROJECT.name -> project
            else -> null
        }
    }
    val input = (event?.source as? java.awt.Component)?.let { source ->
        java.awt.event.MouseEvent(source, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false)
    }
    val actionEvent = AnActionEvent(context, templatePresentation.clone(), "host", input)
    update(actionEvent)
    if (actionEvent.presentation.isEnabled) actionPerformed(actionEvent)
    component?.repaint()
}

/**
 * Shows the actions of [group] as a popup menu on [component], as the host's editor and tab menus do: each
 * action is updated with the data of the place ([data], by data key name) and performed from there; nested
 * groups are flattened and separators kept.
 */
fun showActionGroupPopup(group: ActionGroup, component: JComponent, x: Int, y: Int, data: Map<String, Any?>) {
    val context = DataContext { id -> data[id] }
    val menu = javax.swing.JPopupMenu()
    fun addAll(actions: Array<AnAction>) {
        for (action in actions) {
            val event = AnActionEvent(context, action.templatePresentation.clone(), "popup", null)
            when (action) {
                is Separator -> if (menu.componentCount > 0) menu.addSeparator()
                is ActionGroup -> addAll(action.getChildren(event))
                else -> {
                    action.update(event)
                    if (!event.presentation.isVisible) continue
                    val item = javax.swing.JMenuItem(event.presentation.text, event.presentation.icon)
                    item.isEnabled = event.presentation.isEnabled
                    item.addActionListener { action.actionPerformed(event) }
                    menu.add(item)
                }
            }
        }
    }
    addAll(group.getChildren(AnActionEvent(context, group.templatePresentation.clone(), "popup", null)))
    if (menu.componentCount > 0) menu.show(component, x, y)
}
