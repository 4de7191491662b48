// Stand-in for the IDE platform (not the real library): finds the actions plugin.xml registers by id.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import java.util.concurrent.ConcurrentHashMap

class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? {
    val descriptor = PluginXml.actions.firstOrNull { it.id == id } ?: return null
    return actions.computeIfAbsent(id) {
      val constructor = Class.forName(descriptor.className).getDeclaredConstructor()
      constructor.isAccessible = true
      constructor.newInstance() as AnAction
    }
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
