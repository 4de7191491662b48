// Stand-in for the IDE platform (not the real library): which client each editor was opened for.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import java.util.concurrent.CopyOnWriteArrayList

object ClientEditorManager {
  private val editors = CopyOnWriteArrayList<Pair<Editor, ClientId>>()

  @JvmStatic
  fun getClientId(editor: Editor): ClientId? = editors.firstOrNull { it.first === editor }?.second

  fun editorOpened(editor: Editor, clientId: ClientId) {
    editors.add(editor to clientId)
  }

  fun getEditors(clientId: ClientId): List<Editor> = editors.filter { it.second == clientId && !it.first.isDisposed }.map { it.first }
}
