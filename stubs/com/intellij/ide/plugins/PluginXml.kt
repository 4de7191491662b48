// Stand-in for the IDE platform (not the real library): reads the plug-in's META-INF/plugin.xml at start.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

enum class ServiceLevel { APP, PROJECT }

class ServiceDescriptor(val level: ServiceLevel, val client: String?, val serviceInterface: String, val serviceImplementation: String)

class ActionDescriptor(val id: String, val className: String)

object PluginXml {
  val services = ArrayList<ServiceDescriptor>()
  val actions = ArrayList<ActionDescriptor>()
  val extensions = ArrayList<Element>()
  val beanClasses = HashMap(mapOf("com.intellij.applicationConfigurable" to "com.intellij.openapi.options.ConfigurableEP",
                                  "com.intellij.projectConfigurable" to "com.intellij.openapi.options.ConfigurableEP"))
  private var loaded = false

  @Synchronized
  fun load() {
    if (loaded) return
    // Only the plugin.xml files themselves are read; unlike the platform, xi:include and depends
    // config-file references are not followed.
    val resources = PluginXml::class.java.classLoader.getResources("META-INF/plugin.xml")
    for (url in resources) {
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      for (ext in root.children("extensions").flatMap { it.children(null) }) {
        val level = when (ext.tagName) {
          "applicationService" -> ServiceLevel.APP
          "projectService" -> ServiceLevel.PROJECT
          else -> null
        }
        // A moduleService tag lands here as a plain extension, whereas the platform registers it
        // as a module-level service.
        if (level == null) {
          extensions.add(ext)
          continue
        }
        val impl = ext.getAttribute("serviceImplementation")
        val iface = ext.getAttribute("serviceInterface").ifEmpty { impl }
        services.add(ServiceDescriptor(level, ext.getAttribute("client").ifEmpty { null }, iface, impl))
      }
      for (point in root.children("extensionPoints").flatMap { it.children("extensionPoint") }) {
        beanClasses[point.getAttribute("qualifiedName")] = point.getAttribute("beanClass")
      }
      for (action in root.children("actions").flatMap { it.children("action") }) {
        actions.add(ActionDescriptor(action.getAttribute("id"), action.getAttribute("class")))
      }
    }
    loaded = true
  }

  private fun Element.children(tag: String?): List<Element> {
    val nodes = childNodes
    return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
  }
}
