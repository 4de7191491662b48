// Stand-in for the IDE platform (not the real library): finds the unloaded module a directory is a content root of.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ProjectRootsUtil {
  @JvmStatic
  fun findUnloadedModuleByContentRoot(root: VirtualFile, project: Project): String? =
    ModuleManager.getInstance(project).unloadedModules.values.firstOrNull { it.contentRoots.any { contentRoot -> contentRoot.path == root.path } }?.name
}
