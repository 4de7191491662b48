// Stand-in for the IDE platform (not the real library): removes the modules a data context names from their project.
package com.intellij.openapi.roots.ui.configuration.actions

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.module.ModuleManager

class ModuleDeleteProvider : DeleteProvider {
  /**
   * Removes at once; the platform asks first.
   */
  override fun deleteElement(dataContext: DataContext) {
    dataContext.getData(LangDataKeys.MODULE_CONTEXT_ARRAY)?.forEach { ModuleManager.getInstance(it.project).modules.remove(it) }
  }

  companion object {
    private val instance = ModuleDeleteProvider()

    @JvmStatic
    fun getInstance(): ModuleDeleteProvider = instance
  }
}
