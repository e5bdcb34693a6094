// Stand-ins for the IDE platform's plug-in ids and extension points: a named list of extensions that the
// host fills from plugin.xml.
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

data class PluginId private constructor(val idString: String) {
    override fun toString() = idString

    companion object {
        @JvmStatic
        fun getId(idString: String): PluginId = PluginId(idString)
    }
}

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = ExtensionPoints.extensions(name).toList() as List<T>

    override fun toString() = name
}

/** The host's registry of extensions, by extension point name. */
object ExtensionPoints {
    private val points = ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()

    fun register(pointName: String, extension: Any) {
        points.getOrPut(pointName) { CopyOnWriteArrayList() } += extension
    }

    fun unregister(pointName: String, extension: Any) {
        points[pointName]?.remove(extension)
    }

    fun extensions(pointName: String): List<Any> = points[pointName].orEmpty()
}
