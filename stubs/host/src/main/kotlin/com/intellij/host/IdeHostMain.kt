// The start example: plays the IDE for the plug-in. It reads the plug-in's META-INF/plugin.xml (and the
// optional config files it names) from the plug-in's folder or jar (-Dneo.host.plugin; else the class path),
// loads the plug-in's classes there through a PluginClassLoader carrying its id and version, creates the
// application, registers the services, extensions and listeners, fires the application listeners, opens the
// project folder given on the command line, runs the post-startup activities, builds every tool window through
// its registered factory and shows them in one real window beside the editor area, with menus that reach the
// registered actions and settings pages.
// The application is active while one of its windows has the focus. A failed start ends the process.
// Usage: IdeHostMain <project folder> [seconds before closing by itself] [files to open, comma-separated, relative to the folder]
package com.intellij.host

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.cl.PluginClassLoader
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.performFrom
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPoints
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import java.io.File
import java.net.URLClassLoader
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

private fun log(message: String) = println("[host] $message")

/** One `<extensions>` entry: its qualified name and attributes. */
private class Extension(val name: String, val attributes: Map<String, String>)

/** One `<action>` or `<group>`: its id, class, text and the groups it is added to. */
private data class ActionEntry(val id: String, val className: String, val text: String?, val groups: List<String>)

private class PluginDescriptor(
    val id: String,
    val version: String?,
    val extensions: List<Extension>,
    val listeners: List<Pair<String, String>>,
    val actions: List<ActionEntry>,
)

private fun Element.children(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

/** Reads [resource] and every config file its `<depends>` entries name. */
private fun readDescriptor(loader: ClassLoader, resource: String): PluginDescriptor {
    val stream = loader.getResourceAsStream(resource) ?: error("No $resource on the class path")
    val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    val extensions = mutableListOf<Extension>()
    val listeners = mutableListOf<Pair<String, String>>()
    val actions = mutableListOf<ActionEntry>()
    for (element in root.children()) {
        when (element.tagName) {
            "extensions" -> {
                val namespace = element.getAttribute("defaultExtensionNs")
                element.children().forEach { extensions += Extension("$namespace.${it.tagName}", it.attributeMap()) }
            }
            "actions" -> element.children().forEach { action ->
                val groups = action.children().filter { it.tagName == "add-to-group" }.map { it.getAttribute("group-id") }
                actions += ActionEntry(action.getAttribute("id"), action.getAttribute("class"), action.getAttribute("text").ifEmpty { null }, groups)
            }
            "applicationListeners" -> element.children().forEach { listeners += it.getAttribute("class") to it.getAttribute("topic") }
            "depends" -> element.getAttribute("config-file").takeIf { it.isNotEmpty() }?.let { file ->
                val optional = readDescriptor(loader, "META-INF/$file")
                extensions += optional.extensions
                listeners += optional.listeners
                actions += optional.actions
            }
        }
    }
    val id = root.children().firstOrNull { it.tagName == "id" }?.textContent?.trim().orEmpty()
    val version = root.children().firstOrNull { it.tagName == "version" }?.textContent?.trim()
    return PluginDescriptor(id, version, extensions, listeners, actions)
}

private fun instantiate(loader: ClassLoader, className: String): Any =
    Class.forName(className, true, loader).getDeclaredConstructor().apply { isAccessible = true }.newInstance()

fun main(args: Array<String>) {
    try {
        start(args)
    } catch (failure: Throwable) {
        failure.printStackTrace()
        log("start failed: $failure")
        exitProcess(1)
    }
}

private fun start(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: ".").absoluteFile.normalize()
    val closeAfterSeconds = args.getOrNull(1)?.toLongOrNull()
    val filesToOpen = args.drop(2).flatMap { it.split(',') }.filter { it.isNotBlank() }
    // As the IDE does: the plug-in's folder or jar (-Dneo.host.plugin) gets its own loader carrying its descriptor;
    // without it, the plug-in's classes come from the application class path.
    val pluginUrls = System.getProperty("neo.host.plugin")?.let { arrayOf(File(it).toURI().toURL()) }
    val applicationLoader = Thread.currentThread().contextClassLoader
    val plugin = readDescriptor(pluginUrls?.let { URLClassLoader(it, null) } ?: applicationLoader, "META-INF/plugin.xml")
    val loader = pluginUrls?.let { PluginClassLoader(it, applicationLoader, IdeaPluginDescriptor(PluginId.getId(plugin.id), plugin.version)) }
        ?: applicationLoader
    log("loaded plug-in '${plugin.id}' ${plugin.version} from META-INF/plugin.xml: ${plugin.extensions.size} extensions, ${plugin.listeners.size} application listeners")

    val application = ApplicationManager.getApplication()
    for (extension in plugin.extensions) {
        val attributes = extension.attributes
        val implementation = attributes["implementation"] ?: attributes["instance"] ?: attributes["implementationClass"]
        when (extension.name) {
            "com.intellij.applicationService" -> application.registerService(
                Class.forName(attributes["serviceInterface"] ?: attributes["serviceImplementation"], true, loader),
                Class.forName(attributes["serviceImplementation"], true, loader),
            )
            "com.intellij.toolWindow", "com.intellij.postStartupActivity" -> Unit
            "com.intellij.virtualFileSystem" ->
                VirtualFileManager.getInstance().registerFileSystem(instantiate(loader, implementation!!) as VirtualFileSystem)
            "com.intellij.notificationGroup" -> NotificationGroupManager.getInstance().register(
                NotificationGroup(attributes.getValue("id"), NotificationDisplayType.valueOf(attributes.getValue("displayType"))),
            )
            "com.intellij.applicationConfigurable" -> {
                val page = lazy { instantiate(loader, implementation!!) as Configurable }
                ShowSettingsUtil.getInstance().register { page.value }
            }
            "com.intellij.projectConfigurable" -> {
                val provider = Class.forName(attributes.getValue("provider"), true, loader).getDeclaredConstructor(Project::class.java)
                ShowSettingsUtil.getInstance().register { project ->
                    project?.let { (provider.newInstance(it) as ConfigurableProvider).takeIf { p -> p.canCreateConfigurable() }?.createConfigurable() }
                }
            }
            else -> implementation?.let { ExtensionPoints.register(extension.name, instantiate(loader, it)) }
        }
    }
    for ((id, className, text, groups) in plugin.actions) {
        val action = instantiate(loader, className) as AnAction
        if (text != null) action.templatePresentation.text = text
        ActionManager.getInstance().registerAction(id, action)
        groups.forEach { ActionManager.getInstance().addToGroup(it, action) }
        log("action $id registered")
    }

    // The IDE's MCP server plug-in is part of the host: installed and loaded.
    PluginManagerCore.register(IdeaPluginDescriptor(PluginId.getId("com.intellij.mcpServer"), null), load = true)

    // Application listeners: subscribed on the application's message bus, then the frame-created event fired.
    val connection = application.messageBus.connect()
    for ((className, topicName) in plugin.listeners) {
        val topicField = Class.forName(topicName, true, loader).getField("TOPIC")
        @Suppress("UNCHECKED_CAST")
        connection.subscribe(topicField.get(null) as Topic<Any>, instantiate(loader, className))
        log("application listener $className subscribed to $topicName")
    }
    application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appFrameCreated(args.toList())
    log("application frame created")

    val project = Project(folder.name, folder.path)
    ProjectManager.getInstance().open(project)
    log("opened project ${project.name} at ${project.basePath}")
    for (extension in plugin.extensions.filter { it.name == "com.intellij.postStartupActivity" }) {
        when (val activity = instantiate(loader, extension.attributes.getValue("implementation"))) {
            is ProjectActivity -> runBlocking { activity.execute(project) }
            is StartupActivity -> activity.runActivity(project)
        }
        log("post-startup activity ${extension.attributes["implementation"]} ran")
    }

    SwingUtilities.invokeAndWait {
        val tabs = JTabbedPane()
        val manager = ToolWindowManager.getInstance(project)
        for (extension in plugin.extensions.filter { it.name == "com.intellij.toolWindow" }) {
            val id = extension.attributes.getValue("id")
            val window = manager.registerToolWindow(id, instantiate(loader, extension.attributes.getValue("factoryClass")) as ToolWindowFactory)
            window.show()
            tabs.addTab(id, window.component)
            log("tool window '$id' registered from plugin.xml")
        }
        // One tab shows at a time: showing a window selects its tab, selecting a tab shows its window and hides the others.
        manager.onShow = { window -> tabs.selectedComponent = window.component }
        val syncVisibility = {
            for (id in manager.toolWindowIds) {
                val window = manager.getToolWindow(id) ?: continue
                val selected = tabs.selectedComponent == window.component
                if (selected && !window.isVisible) window.show() else if (!selected && window.isVisible) window.hide()
            }
        }
        syncVisibility()
        tabs.addChangeListener { syncVisibility() }
        val editors = FileEditorManager.getInstance(project).component
        val menus = JMenuBar()
        menus.add(JMenu("File").apply {
            add(JMenuItem("Open…")).addActionListener {
                val chooser = JFileChooser(folder)
                if (chooser.showOpenDialog(editors) == JFileChooser.APPROVE_OPTION) openFile(project, chooser.selectedFile)
            }
        })
        menus.add(JMenu("Actions").apply {
            for (id in plugin.actions.map { it.id }) {
                val action = ActionManager.getInstance().getAction(id)?.takeUnless { it is ActionGroup } ?: continue
                // As from the IDE's main menu: the data of the selected editor.
                add(JMenuItem(action.templatePresentation.text ?: id)).addActionListener { event ->
                    val manager = FileEditorManager.getInstance(project)
                    val data = mapOf(
                        CommonDataKeys.EDITOR.name to manager.selectedTextEditor,
                        CommonDataKeys.VIRTUAL_FILE.name to manager.selectedFiles.firstOrNull(),
                        PlatformDataKeys.FILE_EDITOR.name to manager.selectedEditor,
                    )
                    action.performFrom(project, editors, event, data)
                }
            }
        })
        menus.add(JMenu("Settings").apply {
            for (page in ShowSettingsUtil.getInstance().configurables(project)) {
                add(JMenuItem(page.displayName)).addActionListener {
                    ShowSettingsUtil.getInstance().showSettingsDialog(project, { it.javaClass == page.javaClass && it.displayName == page.displayName }, null)
                }
            }
        })
        JFrame("${project.name} - host").apply {
            jMenuBar = menus
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            addWindowListener(object : java.awt.event.WindowAdapter() {
                override fun windowClosed(e: java.awt.event.WindowEvent) = shutDown(project)
            })
            addWindowFocusListener(object : java.awt.event.WindowFocusListener {
                override fun windowGainedFocus(e: java.awt.event.WindowEvent) = setActive(true, this@apply)
                // Focus that moves to another window of the application (a dialog, a popup) keeps it active.
                override fun windowLostFocus(e: java.awt.event.WindowEvent) {
                    if (e.oppositeWindow == null) setActive(false, this@apply)
                }
            })
            val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editors, tabs).apply { resizeWeight = 0.5 }
            contentPane.add(split)
            setSize(1500, 900)
            isVisible = true
            // The editor area gets nearly half of the window, so an editor's header and its cards have room.
            validate()
            split.setDividerLocation(0.45)
            setActive(true, this)
        }
        log("window shown")
        filesToOpen.forEach { openFile(project, File(folder, it)) }
    }
    closeAfterSeconds?.let { seconds ->
        Thread.sleep(seconds * 1000)
        // As when the window is closed, the project closes on the event thread.
        SwingUtilities.invokeAndWait { shutDown(project) }
    }
}

private class HostFrame(val frame: JFrame) : IdeFrame

/** The application is active while one of its windows has the focus (shown counts), with the activation listener events. */
private fun setActive(active: Boolean, frame: JFrame) {
    val application = application()
    if (application.isActive == active) return
    application.isActive = active
    val publisher = application.messageBus.syncPublisher(ApplicationActivationListener.TOPIC)
    if (active) publisher.applicationActivated(HostFrame(frame)) else publisher.applicationDeactivated(HostFrame(frame))
    log(if (active) "application activated" else "application deactivated")
}

private fun openFile(project: Project, file: File) {
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file.toPath().toAbsolutePath().normalize())
    if (virtualFile == null) log("no file $file") else FileEditorManager.getInstance(project).openFile(virtualFile, true)
}

private fun shutDown(project: Project) {
    log("closing")
    application().messageBus.syncPublisher(AppLifecycleListener.TOPIC).appClosing()
    ProjectManager.getInstance().close(project)
    application().dispose()
    exitProcess(0)
}

private fun application() = ApplicationManager.getApplication()
