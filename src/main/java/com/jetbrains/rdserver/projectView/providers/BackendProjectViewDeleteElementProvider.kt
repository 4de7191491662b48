package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys

// Deletes the PSI elements selected in the client's project view.
object BackendProjectViewDeleteElementProvider : DeleteProvider {
  override fun deleteElement(dataContext: DataContext) {
    // Nothing happens when there is no selection. Elements are deleted in array order, and one
    // that throws stops the rest.
    dataContext.getData(LangDataKeys.PSI_ELEMENT_ARRAY)?.forEach { it.delete() }
  }
}
