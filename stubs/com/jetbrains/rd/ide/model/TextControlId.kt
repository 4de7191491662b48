// Stand-in for the generated protocol model (not the real library): ids of a client's editors, files and projects.
package com.jetbrains.rd.ide.model

data class TextControlId(val documentId: RdFileId, val editorId: Int)

data class RdFileId(val id: Int)

data class RdProjectId(val value: String)
