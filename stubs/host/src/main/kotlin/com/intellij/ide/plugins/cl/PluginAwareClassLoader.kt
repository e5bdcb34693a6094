// Stand-in for the IDE platform's plug-in class loader: a class loader that knows the plug-in it loads.
package com.intellij.ide.plugins.cl

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.extensions.PluginId
import java.net.URL
import java.net.URLClassLoader

interface PluginAwareClassLoader {
    val pluginDescriptor: IdeaPluginDescriptor
    val pluginId: PluginId get() = pluginDescriptor.pluginId
}

/** A URL class loader for one plug-in's classes and resources. */
class PluginClassLoader(urls: Array<URL>, parent: ClassLoader, override val pluginDescriptor: IdeaPluginDescriptor) :
    URLClassLoader(urls, parent), PluginAwareClassLoader
