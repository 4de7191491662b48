// Stand-in for the IDE platform (not the real library): an extension point; its extensions are the plugin.xml elements of its qualified name.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T> by lazy {
    PluginXml.extensions.filter { qualifiedName(it) == name }.map { create(it.getAttribute("implementation")) }
  }

  private fun qualifiedName(element: Element): String = (element.parentNode as Element).getAttribute("defaultExtensionNs") + "." + element.tagName

  private fun create(className: String): T {
    val constructor = Class.forName(className).getDeclaredConstructor()
    constructor.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return constructor.newInstance() as T
  }
}
