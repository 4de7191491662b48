// Stand-in for the generated protocol model (not the real library): the client's project view selection timestamp: a pane and its selected node ids.
package com.jetbrains.rd.ide.model

data class ProjectViewSelectionTimestampModel(val paneId: String, val nodeIds: List<Int>)
