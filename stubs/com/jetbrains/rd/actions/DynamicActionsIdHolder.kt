// Stand-in for the split-mode platform helpers (not the real library): a client session's ids for actions the action manager does not know.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import java.util.IdentityHashMap

class DynamicActionsIdHolder {
  private val ids = IdentityHashMap<AnAction, String>()
  private val actions = HashMap<String, AnAction>()

  @Synchronized
  fun getOrCreateId(action: AnAction): String = ids.getOrPut(action) { "dynamic.${ids.size}".also { actions[it] = action } }

  @Synchronized
  fun getId(action: AnAction): String? = ids[action]

  @Synchronized
  fun getAction(id: String): AnAction? = actions[id]
}
