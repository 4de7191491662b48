/*
 * Tests getEditorStates, which turns bound editors into one patch listing each editor's document
 * text followed by its caret. editor() makes an editor over a file document with the given path
 * and text. Each test binds its editors to a fresh client session and disconnects in finally, even
 * when an assertion fails.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdCaretItem
import com.jetbrains.rd.ide.model.RdDocumentTextItem
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.requests.engine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import testHost.TestHost

class BackendEditorStatesTest {
  private fun editor(path: String, text: String): Editor =
    EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(VirtualFile(path, text)))

  @Test
  fun `editor states come back in one patch with texts and carets, then markup is recovered`() {
    val client = TestHost.connect()
    try {
      val session = client.session!!
      client.openProject(TestHost.project)
      val editors = listOf(editor("/a.kt", "a"), editor("/b.kt", "bb"))
      // Offset 2 is the end of bb, so the second caret item carries 2, while the first editor's
      // caret stays at 0.
      editors[1].caretModel.offset = 2
      val ids = editors.map { BackendEditorHost.getInstance(session).bindEditor(it, TestHost.project)!! }
      val patch = TestHost.onEdt { session.getEditorStates(ids) }
      // An empty EDT task lets any work already queued on the EDT run before the markup is
      // checked.
      TestHost.onEdt { }
      assertEquals(listOf(RdDocumentTextItem(ids[0].documentId, "a"), RdCaretItem(ids[0], 0), RdDocumentTextItem(ids[1].documentId, "bb"), RdCaretItem(ids[1], 2)), patch.items)
      // No patch may still be active once the states have been returned.
      assertFalse(session.engine.hasActivePatch)
      val markup = BackendMarkupHost.getInstance(session)
      // Each editor's contributor, looked up both by editor and by document, must show exactly one
      // recovery.
      assertEquals(listOf(1, 1, 1, 1), editors.flatMap { listOf(markup.getContributor(it)!!.recoveries, markup.getContributor(it.document, TestHost.project)!!.recoveries) })
    }
    finally {
      client.disconnect()
    }
  }

  @Test
  fun `a failing synchronizer is logged and the patch still comes back`() {
    val client = TestHost.connect()
    try {
      val session = client.session!!
      val good = editor("/good.kt", "ok")
      // Delegates everything to a real editor except caretModel, which throws. So this editor's
      // text item is still produced, but its caret item is not.
      val failing = object : Editor by editor("/failing.kt", "x") {
        override val caretModel get() = throw IllegalStateException("caret is gone")
      }
      val ids = listOf(good, failing).map { BackendEditorHost.getInstance(session).bindEditor(it, TestHost.project)!! }
      val patch = TestHost.onEdt { session.getEditorStates(ids) }
      // The patch holds good's text and caret, then failing's text only. The exception does not
      // stop the patch.
      assertEquals(listOf(RdDocumentTextItem(ids[0].documentId, "ok"), RdCaretItem(ids[0], 0), RdDocumentTextItem(ids[1].documentId, "x")), patch.items)
      assertFalse(session.engine.hasActivePatch)
    }
    finally {
      client.disconnect()
    }
  }
}
