// Stand-in for the generated protocol model (not the real library): the client's copy of the project view panes.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

class RdProjectViewNodeModel(val id: Int, text: String, isLeaf: Boolean) {
  val text: Property<String> = Property(text)
  val isLeaf: Property<Boolean> = Property(isLeaf)
  val children: ViewableList<RdProjectViewNodeModel> = ViewableList()
}

class RdProjectViewPaneModel(val paneId: String) {
  val root: Property<RdProjectViewNodeModel?> = Property(null)
}

class ProjectViewModel {
  val panes: ViewableList<RdProjectViewPaneModel> = ViewableList()
}

val IProtocol.projectViewModel: ProjectViewModel
  get() = getOrCreateExtension(ProjectViewModel::class) { ProjectViewModel() }
