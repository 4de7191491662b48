// Stand-in for the IDE platform (not the real library): a node of the project view, maybe standing for a file.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class ProjectViewNode<T>(project: Project, value: T) : AbstractTreeNode<T>(project, value) {
  open val virtualFile: VirtualFile?
    get() = null
}
