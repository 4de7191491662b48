// Stand-in for the IDE platform (not the real library): a node of a tree view, holding one value of a project.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class AbstractTreeNode<T>(val project: Project, val value: T) {
  override fun toString(): String = value.toString()
}
