// The start example: plays the IDE for the plug-in. It reads the plug-in's META-INF/plugin.xml (and the
// optional config files it names) from the class path, creates the application, registers the services,
// extensions and listeners, fires the application listeners, opens the project folder given on the command
// line, runs the post-startup activities, builds every tool window through its registered factory and shows
// them in one real window. Usage: IdeHostMain <project folder> [seconds before closing by itself]
package com.intellij.host

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPoints
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import java.io.File
import javax.swing.JFrame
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

private class PluginDescriptor(val id: String, val extensions: List<Extension>, val listeners: List<Pair<String, String>>)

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
    for (element in root.children()) {
        when (element.tagName) {
            "extensions" -> {
                val namespace = element.getAttribute("defaultExtensionNs")
                element.children().forEach { extensions += Extension("$namespace.${it.tagName}", it.attributeMap()) }
            }
            "applicationListeners" -> element.children().forEach { listeners += it.getAttribute("class") to it.getAttribute("topic") }
            "depends" -> element.getAttribute("config-file").takeIf { it.isNotEmpty() }?.let { file ->
                val optional = readDescriptor(loader, "META-INF/$file")
                extensions += optional.extensions
                listeners += optional.listeners
            }
        }
    }
    val id = root.children().firstOrNull { it.tagName == "id" }?.textContent?.trim().orEmpty()
    return PluginDescriptor(id, extensions, listeners)
}

private fun instantiate(loader: ClassLoader, className: String): Any =
    Class.forName(className, true, loader).getDeclaredConstructor().apply { isAccessible = true }.newInstance()

fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: ".").absoluteFile.normalize()
    val closeAfterSeconds = args.getOrNull(1)?.toLongOrNull()
    val loader = Thread.currentThread().contextClassLoader
    val plugin = readDescriptor(loader, "META-INF/plugin.xml")
    log("loaded plug-in '${plugin.id}' from META-INF/plugin.xml: ${plugin.extensions.size} extensions, ${plugin.listeners.size} application listeners")

    val application = ApplicationManager.getApplication()
    for (extension in plugin.extensions) {
        val implementation = extension.attributes["implementation"] ?: extension.attributes["instance"]
            ?: extension.attributes["implementationClass"] ?: extension.attributes["serviceImplementation"]
        when (extension.name) {
            "com.intellij.applicationService" -> application.registerService(
                Class.forName(extension.attributes["serviceInterface"] ?: implementation, true, loader),
                Class.forName(implementation, true, loader),
            )
            "com.intellij.toolWindow", "com.intellij.postStartupActivity" -> Unit
            else -> if (implementation != null && extension.name.startsWith(plugin.id)) {
                ExtensionPoints.register(extension.name, instantiate(loader, implementation))
            }
        }
    }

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
        JFrame("${project.name} - host").apply {
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            addWindowListener(object : java.awt.event.WindowAdapter() {
                override fun windowClosed(e: java.awt.event.WindowEvent) = shutDown(project)
            })
            contentPane.add(tabs)
            setSize(900, 700)
            isVisible = true
        }
        log("window shown")
    }
    closeAfterSeconds?.let { seconds ->
        Thread.sleep(seconds * 1000)
        shutDown(project)
    }
}

private fun shutDown(project: Project) {
    log("closing")
    application().messageBus.syncPublisher(AppLifecycleListener.TOPIC).appClosing()
    ProjectManager.getInstance().close(project)
    application().dispose()
    exitProcess(0)
}

private fun application() = ApplicationManager.getApplication()
