// Stand-in for the IDE platform (not the real library): the intentions plug-ins register as <intentionAction className="..."/>.
package com.intellij.codeInsight.intention

import com.intellij.ide.plugins.PluginXml
import java.util.concurrent.ConcurrentHashMap

class IntentionManager {
  private val instances = ConcurrentHashMap<String, IntentionAction>()

  val availableIntentions: List<IntentionAction>
    get() = PluginXml.extensions.filter { it.tagName == "intentionAction" }.map { it.getAttribute("className") }.map { name ->
      instances.computeIfAbsent(name) { Class.forName(it).getDeclaredConstructor().newInstance() as IntentionAction }
    }

  companion object {
    private val instance = IntentionManager()

    @JvmStatic
    fun getInstance(): IntentionManager = instance
  }
}
