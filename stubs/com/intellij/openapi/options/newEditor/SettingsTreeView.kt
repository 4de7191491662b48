// Stand-in for the IDE platform (not the real library): the project a settings page belongs to.
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object SettingsTreeView {
  @JvmStatic
  fun prepareProject(project: Project?, configurable: Configurable): Project? = project
}
