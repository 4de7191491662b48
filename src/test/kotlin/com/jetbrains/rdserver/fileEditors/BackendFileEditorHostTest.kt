/*
 * Tests how BackendFileEditorHost follows the selected editor of an EditorComposite.
 * followSelection gives a flow of models that is null while nothing is selected. selectionStates
 * gives a SelectionState for a composite, or null. The test expects empty selections to be skipped
 * only while the composite is not available. provider and text make up a single text-typed file
 * editor to select.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import testHost.TestHost

class BackendFileEditorHostTest {
  private val client = TestHost.connect()
  private val host = BackendFileEditorHost.getInstance(client.openProject(TestHost.project))
  private val provider = object : FileEditorProvider { override val editorTypeId = "text" }
  private val text = FileEditorWithProvider(object : FileEditor {}, provider)

  @Test
  fun `the model of a composite's selected editor reaches the host and is found by its id`(): Unit = runBlocking {
    val scope = CoroutineScope(Dispatchers.Default)
    val composite = EditorComposite().apply { isAvailable = true; setSelectedEditor(text) }
    // The flow is collected in scope, and cancelling scope at the end stops the following.
    val selection = host.followSelection(scope, RdFileEditorCompositeId(3), composite)
    val model = selection.first { it != null }!!
    assertEquals(RdFileEditorCompositeId(3), model.model.compositeId)
    // The id in the model finds the very same FileEditor instance on the host.
    assertSame(text.fileEditor, host.getEditor(model.id))
    composite.setSelectedEditor(null)
    // Clearing the selection makes the flow emit null.
    assertNull(selection.first { it == null })
    scope.cancel()
    client.disconnect()
  }

  @Test
  fun `empty selections are skipped only while the composite is not available`(): Unit = runBlocking {
    val pending = EditorComposite()
    // Runs on another thread, and the 50 ms delay makes sure it is already waiting when the editor
    // is selected. pending is not available, so nothing is emitted before that.
    val first = async(Dispatchers.Default) { host.selectionStates(pending).first() }
    delay(50)
    pending.setSelectedEditor(text)
    assertEquals(SelectionState(pending, text), first.await())
    // An available composite with no selection and a null composite both give null at once.
    assertNull(host.selectionStates(EditorComposite().apply { isAvailable = true }).first())
    assertNull(host.selectionStates(null).first())
    client.disconnect()
  }
}
