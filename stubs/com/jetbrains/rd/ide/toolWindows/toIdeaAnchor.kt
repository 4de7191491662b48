// Stand-in for the split-mode platform helpers (not the real library): a client tool window position as the IDE's anchor.
package com.jetbrains.rd.ide.toolWindows

import com.intellij.openapi.wm.ToolWindowAnchor
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition

fun toIdeaAnchor(position: BeToolWindowPosition): ToolWindowAnchor = ToolWindowAnchor.valueOf(position.name.uppercase())
