// Stand-in for the IDE platform (not the real library): plug-ins loaded or unloaded while the IDE runs.
package com.intellij.ide.plugins

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

interface IdeaPluginDescriptor {
  val pluginId: String
}

interface DynamicPluginListener {
  fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {}

  fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {}

  companion object {
    @JvmField
    val TOPIC: Topic<DynamicPluginListener> = Topic(DynamicPluginListener::class.java)
  }
}

object DynamicPlugins {
  /**
   * Takes descriptor XML rather than a descriptor object as the platform's loadPlugin does, only
   * appends extension elements to PluginXml and publishes only pluginLoaded.
   */
  fun loadPlugin(descriptorXml: String): IdeaPluginDescriptor {
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptorXml.byteInputStream()).documentElement
    val extensions = root.getElementsByTagName("extensions")
    for (i in 0 until extensions.length) {
      val nodes = extensions.item(i).childNodes
      (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().forEach { PluginXml.extensions.add(it) }
    }
    val descriptor = object : IdeaPluginDescriptor {
      override val pluginId: String = root.getElementsByTagName("id").item(0)?.textContent ?: ""
    }
    ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC).pluginLoaded(descriptor)
    return descriptor
  }
}
