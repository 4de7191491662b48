// Stand-in for the IDE platform (not the real library): an extension point; its extensions are the plugin.xml elements of its qualified name, then those registered on the instance.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import org.w3c.dom.Element
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  private val declared: List<T> by lazy {
    PluginXml.extensions.filter { qualifiedName(it) == name }.map { create(it.getAttribute("implementation")) }
  }

  val extensionList: List<T>
    get() = declared + registered

  private fun qualifiedName(element: Element): String = (element.parentNode as Element).getAttribute("defaultExtensionNs") + "." + element.tagName

  private fun create(className: String): T {
    val constructor = Class.forName(className).getDeclaredConstructor()
    constructor.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return constructor.newInstance() as T
  }

  private val registered = CopyOnWriteArrayList<T>()

  @Suppress("UNUSED_PARAMETER")
  fun getExtensions(project: Project): List<T> = extensionList

  fun registerExtension(extension: T): Disposable {
    registered.add(extension)
    return Disposable { registered.remove(extension) }
  }

  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }
}
