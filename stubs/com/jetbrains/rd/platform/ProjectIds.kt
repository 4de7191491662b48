// Stand-in for the split-mode platform helpers (not the real library): the id a project goes by on the protocol.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project

fun Project.getRdProjectId(): String = name
