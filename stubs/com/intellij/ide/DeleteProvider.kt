// Stand-in for the IDE platform (not the real library): deletes what a data context names.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext

interface DeleteProvider {
  fun deleteElement(dataContext: DataContext)
}
