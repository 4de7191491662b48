// Stand-in for the IDE platform (not the real library): the file an editor shows, as the language code sees it.
package com.intellij.psi

import com.intellij.openapi.project.Project

class PsiFile(val project: Project, val name: String)
