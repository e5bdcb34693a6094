// Stand-ins for the IDE platform's plug-in descriptors and registry: which plug-ins are installed and loaded,
// and the listener told before one unloads.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

open class IdeaPluginDescriptor(val pluginId: PluginId, val version: String?, val name: String = pluginId.idString) {
    override fun toString() = "$name ($pluginId)"
}

object PluginManagerCore {
    private val installed = ConcurrentHashMap<PluginId, IdeaPluginDescriptor>()
    private val loaded = ConcurrentHashMap.newKeySet<PluginId>()

    /** Records [descriptor] as installed, and as loaded when [load] holds. */
    @JvmStatic
    fun register(descriptor: IdeaPluginDescriptor, load: Boolean) {
        installed[descriptor.pluginId] = descriptor
        if (load) loaded += descriptor.pluginId else loaded -= descriptor.pluginId
    }

    @JvmStatic
    fun isPluginInstalled(id: PluginId): Boolean = installed.containsKey(id)

    @JvmStatic
    fun isLoaded(id: PluginId): Boolean = id in loaded

    @JvmStatic
    fun getPlugin(id: PluginId): IdeaPluginDescriptor? = installed[id]
}

interface DynamicPluginListener {
    fun beforePluginUnload(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {}
    fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {}

    companion object {
        @JvmField
        val TOPIC = Topic("dynamic plugins", DynamicPluginListener::class.java)
    }
}
