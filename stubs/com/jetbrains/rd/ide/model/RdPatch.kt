// Stand-in for the generated protocol model (not the real library): a patch of changes the backend sends to a client.
package com.jetbrains.rd.ide.model

data class RdPatch(val items: List<RdPatchItem>)

abstract class RdPatchItem

data class RdCmdItem(val descriptor: RdPatchCmdDescriptorBase) : RdPatchItem()

data class RdDocumentTextItem(val documentId: RdFileId, val text: String) : RdPatchItem()

data class RdCaretItem(val textControlId: TextControlId, val offset: Int) : RdPatchItem()
