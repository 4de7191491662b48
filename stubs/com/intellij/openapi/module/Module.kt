// Stand-in for the IDE platform (not the real library): a module of a project with its content roots.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Module(val project: Project, val name: String, val moduleFilePath: String, val contentRoots: List<VirtualFile>)
