// Stand-in for the split-mode platform helpers (not the real library): the protocol id of each open project, and back.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.concurrent.ConcurrentHashMap

private val projectIds = ConcurrentHashMap<Project, RdProjectId>()

fun Project.getOrCreateRdProjectId(): RdProjectId = projectIds.computeIfAbsent(this) { RdProjectId("project-" + projectIds.size) }

fun RdProjectId.toProject(): Project? = ProjectManager.getOpenProjects().firstOrNull { projectIds[it] == this }

val Project.rdProjectId: RdProjectId
  get() = getOrCreateRdProjectId()
