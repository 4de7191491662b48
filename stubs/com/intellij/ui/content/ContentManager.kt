// Stand-in for the IDE platform (not the real library): the contents of a tool window and their listeners.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String?)

interface ContentManagerListener {
  fun contentAdded(content: Content) {}
  fun contentRemoved(content: Content) {}
}

interface ContentManager : Disposable {
  val component: JComponent
  val contents: List<Content>
  val selectedContent: Content?
  fun addContent(content: Content)
  fun removeContent(content: Content)
  fun addContentManagerListener(listener: ContentManagerListener)
}
