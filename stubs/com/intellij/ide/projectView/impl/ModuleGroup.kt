// Stand-in for the IDE platform (not the real library): a group of modules by its path.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.DataKey

data class ModuleGroup(val groupPath: List<String>) {
  companion object {
    @JvmField
    val ARRAY_DATA_KEY: DataKey<Array<out ModuleGroup>> = DataKey.create("moduleGroup.array.key")
  }
}
