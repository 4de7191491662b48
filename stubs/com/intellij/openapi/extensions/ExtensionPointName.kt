// Stand-in for the IDE platform (not the real library): an extension point; its extensions are the plugin.xml elements of its qualified name (beans where the point declares a bean class), then those registered on the instance.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import org.w3c.dom.Element
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  private val created = java.util.concurrent.ConcurrentHashMap<Element, T>()

  private val declared: List<T>
    get() = PluginXml.extensions.toList().filter { qualifiedName(it) == name }.map { created.computeIfAbsent(it, ::create) }

  val extensionList: List<T>
    get() = declared + registered

  private fun qualifiedName(element: Element): String =
    (element.parentNode as Element).getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" } + "." + element.tagName

  private fun create(element: Element): T {
    val beanClass = PluginXml.beanClasses[name]
    val constructor = Class.forName(beanClass ?: element.getAttribute("implementation")).getDeclaredConstructor()
    constructor.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    val extension = constructor.newInstance() as T
    if (beanClass != null) for (i in 0 until element.attributes.length) {
      val attribute = element.attributes.item(i)
      extension.javaClass.declaredFields.firstOrNull { it.name == attribute.nodeName }?.apply { isAccessible = true }?.set(extension, attribute.nodeValue)
    }
    return extension
  }

  private val registered = CopyOnWriteArrayList<T>()

  /**
   * The project is ignored, so every project sees the same list, whereas the platform returns the
   * extensions of that project's own area.
   */
  @Suppress("UNUSED_PARAMETER")
  fun getExtensions(project: Project): List<T> = extensionList

  fun registerExtension(extension: T): Disposable {
    registered.add(extension)
    return Disposable { registered.remove(extension) }
  }

  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }
}
