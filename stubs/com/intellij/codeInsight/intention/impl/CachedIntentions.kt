// Stand-in for the IDE platform (not the real library): the Alt+Enter actions found at the caret, sorted by kind.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.ShortcutSet
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

class IntentionActionWithTextCaching(val action: IntentionAction, val optionActions: List<IntentionAction> = emptyList(), val fixOffset: Int = -1, val icon: Icon? = null) {
  companion object {
    private val shortcuts = ConcurrentHashMap<IntentionAction, ShortcutSet>()

    @JvmStatic
    fun getShortcutSet(action: IntentionAction): ShortcutSet? = shortcuts[action]

    fun bindShortcut(action: IntentionAction, shortcut: ShortcutSet) {
      shortcuts[action] = shortcut
    }
  }
}

class CachedIntentions {
  val errorFixes = LinkedHashSet<IntentionActionWithTextCaching>()
  val inspectionFixes = LinkedHashSet<IntentionActionWithTextCaching>()
  val intentions = LinkedHashSet<IntentionActionWithTextCaching>()
  val gutters = LinkedHashSet<IntentionActionWithTextCaching>()
  val notifications = LinkedHashSet<IntentionActionWithTextCaching>()
  val others = LinkedHashSet<IntentionActionWithTextCaching>()

  val allActions: List<IntentionActionWithTextCaching>
    get() = (errorFixes + inspectionFixes + intentions + gutters + notifications + others).toList()

  fun getIcon(action: IntentionActionWithTextCaching): Icon? = action.icon
}
