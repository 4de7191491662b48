/*
 * Keeps a client tool window's contents in a list and shows the selected one as the only child of
 * a panel. Adding a content selects it. Removing the selected one selects the last remaining
 * content, or none. Listeners are told after the list and the selection have changed.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

// The contents of a client's tool window; its component shows the selected content, or an empty text.
internal class BackendContentManager(@Suppress("UNUSED_PARAMETER") toolWindow: BackendToolWindow) : ContentManager {
  private class ContentPanel : JPanel(BorderLayout()), ComponentWithEmptyText {
    override val emptyText = StatusText()
  }

  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  override val component: JComponent = ContentPanel()
  /**
   * Copy-on-write lists let callers and listeners iterate while contents change.
   */
  override val contents = CopyOnWriteArrayList<Content>()
  override var selectedContent: Content? = null
    private set

  override fun addContent(content: Content) {
    contents.add(content)
    select(content)
    listeners.forEach { it.contentAdded(content) }
  }

  override fun removeContent(content: Content) {
    if (!contents.remove(content)) return
    // E.g. with A, B, C and C selected, removing C selects B. Removing the only content leaves the
    // panel empty.
    if (selectedContent == content) select(contents.lastOrNull())
    listeners.forEach { it.contentRemoved(content) }
  }

  private fun select(content: Content?) {
    selectedContent = content
    component.removeAll()
    content?.let { component.add(it.component) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  override fun dispose() {
    // Works on a copy because removeContent changes the list; each removal still notifies
    // listeners before they are cleared.
    contents.toList().forEach { removeContent(it) }
    listeners.clear()
  }
}
