// Stand-in for the generated protocol model (not the real library): the client's model of a file editor, with its id.
package com.jetbrains.rd.ide.model

data class RdFileEditorCompositeId(val value: Int)

data class RdFileEditorModel(val compositeId: RdFileEditorCompositeId, val editorTypeId: String)

data class FileEditorIdAndModel(val id: RdFileEditorId, val model: RdFileEditorModel)
