// Stand-in for the generated protocol model (not the real library): the client's status bar timestamp, naming its editor.
package com.jetbrains.rd.ide.model

data class RdFileEditorId(val value: Int)

data class StatusBarTimestampModel(val fileEditorId: RdFileEditorId?)
