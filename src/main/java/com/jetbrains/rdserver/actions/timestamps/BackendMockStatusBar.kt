package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar

// The backend has no frame of the client's: actions reading the status bar get this one, of the client's project and editor.
class BackendMockStatusBar(val project: Project, val editor: FileEditor?) : StatusBar
