// Stand-in for the IDE platform (not the real library): the context an action is updated or performed in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation = Presentation()) {
  val project: Project?
    get() = dataContext.getData(CommonDataKeys.PROJECT)

  fun <T : Any> getData(key: DataKey<T>): T? = dataContext.getData(key)
}
