/*
 * Tests that the backend undo spy forwards the host's commands to a connected client as patches. A
 * command run on the EDT must arrive as one RdPatch. Its items start a descriptor, report undoable
 * actions by the bound ids of their files, update the descriptor with a group id, and finish it.
 * Group ids are mapped from the command's group object. Commands reported for another project
 * produce no patch.
 */
package com.jetbrains.rdserver.undo

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.vfs.bind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import testHost.TestHost

class BackendUndoSpyTest {
  private val project = TestHost.project
  private val commands = CommandProcessor.getInstance()

  /**
   * An undoable, non-global action that affects exactly the given documents.
   */
  private fun action(vararg refs: DocumentReference) = object : UndoableAction {
    override val affectedDocuments = arrayOf(*refs)
    override val isGlobal = false
  }

  @Test
  fun `a command of a remote client goes out as start, undoable action and finish`() {
    val client = TestHost.connect()
    try {
      val file = VirtualFile("/undo.kt", "text")
      val document = FileDocumentManager.getInstance().getDocument(file)
      TestHost.onEdt {
        commands.executeCommand(project, {
          // One action on a file-backed document and one on a document without a file. Only the
          // first appears, as the file's bound id.
          UndoManager.getInstance(project).undoableActionPerformed(action(DocumentReference(document, null)))
          UndoManager.getInstance(project).undoableActionPerformed(action(DocumentReference(DocumentImpl("no file"), null)))
        }, "Typing", EditorActionUtil.EDIT_COMMAND_GROUP)
      }
      val id = project.getOrCreateRdProjectId()
      // Binding the file in the client's session gives the id the patch is expected to carry.
      val fileId = bind(file, client.session!!)!!
      // The single patch starts the Typing command for the project id, reports the action as LOCAL
      // and non-global, and updates the descriptor with the edit group as RdEdtGroupId. It then
      // finishes the command.
      assertEquals(listOf(RdPatch(listOf(
        RdCmdItem(RdPatchCmdDescriptorStart("Typing", null, id)),
        RdCmdItem(RdPatchUndoableActionUpdate("LOCAL", listOf(fileId), false, id)),
        RdCmdItem(RdPatchCmdDescriptorUpdate("Typing", RdEdtGroupId(), id)),
        RdCmdItem(RdPatchCmdDescriptorFinish(id))))), client.receivedPatches)
      // Forwarding the command leaves the session's global markup suppressor off.
      assertFalse(BackendMarkupSuppressors.getInstance(client.session!!).getGlobalSuppressor().isSuppressed)
    }
    finally {
      client.disconnect()
    }
  }

  @Test
  fun `group ids follow the command's group, and commands of other projects are ignored`() {
    val client = TestHost.connect()
    val other = ProjectManager.openProject("other")
    try {
      val document = FileDocumentManager.getInstance().getDocument(VirtualFile("/group.kt", ""))
      TestHost.onEdt {
        // Six commands in order, grouped by: the delete group, a string, an Int, a document, a
        // DocCommandGroupId for that document, and a plain object.
        listOf(EditorActionUtil.DELETE_COMMAND_GROUP, "name", 7, document, DocCommandGroupId(document, null), Any()).forEach {
          commands.executeCommand(project, {}, "cmd", it)
        }
        // An undo-transparent action adds a seventh patch with a transparent group id.
        commands.runUndoTransparentAction(project) {}
        val spy = project.getService(UndoSpy::class.java)
        // Reported straight to the spy for another project, this command must add no patch.
        spy.commandStarted(other, UndoConfirmationPolicy.DEFAULT)
        spy.commandFinished(other, "cmd", 7, false)
      }
      val fileId = bind(FileDocumentManager.getInstance().getFile(document)!!, client.session!!)!!
      // Each patch must hold exactly one descriptor update, and its group id is collected.
      val groups = client.receivedPatches.map { p -> p.items.map { (it as RdCmdItem).descriptor }.filterIsInstance<RdPatchCmdDescriptorUpdate>().single().groupId }
      // A document maps to its file's bound id, while the DocCommandGroupId and the plain object
      // give no group id.
      assertEquals(listOf(RdDelGroupId(), RdStringGroupId("name"), RdIntGroupId(7), RdDocGroupId(fileId), null, null, RdTrnspGroupId()), groups)
      // The transparent action's start descriptor carries the transparent group id as well.
      assertEquals(RdTrnspGroupId(), ((client.receivedPatches.last().items.first() as RdCmdItem).descriptor as RdPatchCmdDescriptorStart).groupId)
    }
    finally {
      client.disconnect()
    }
  }
}
