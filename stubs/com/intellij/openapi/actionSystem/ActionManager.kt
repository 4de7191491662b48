// Stand-in for the IDE platform (not the real library): finds the actions plugin.xml registers by id.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import java.util.concurrent.ConcurrentHashMap

class ActionManager {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? {
    actions[id]?.let { return it }
    val descriptor = PluginXml.actions.firstOrNull { it.id == id } ?: return null
    return actions.computeIfAbsent(id) {
      val constructor = Class.forName(descriptor.className).getDeclaredConstructor()
      constructor.isAccessible = true
      constructor.newInstance() as AnAction
    }
  }

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  fun getActionIds(): List<String> = (PluginXml.actions.map { it.id } + actions.keys).distinct()

  fun registerAction(id: String, action: AnAction) {
    // Here a taken id is overwritten; the platform reports the id as taken and keeps the first
    // action.
    actions[id] = action
  }

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
