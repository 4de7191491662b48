/*
 * Checks that BindLookupModel gives a callable that takes a lookup item index and returns an
 * intention-preview diff for that item, or null when the item has no diff. The callable is bound
 * to a live client session and to an editor holding the text the lookup completes.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import testHost.TestHost

class LookupPreviewTest {
  private val client = TestHost.connect()
  private val session = client.openProject(TestHost.project)

  /**
   * The lookup has two items and the prefix fo. Index 0 (foo) turns the editor's fo into foo, so
   * it has a diff. Index 1 (fo) changes nothing, and index 2 is past the list. The test expects a
   * diff only for index 0.
   */
  private val lookup = LookupImpl(listOf(LookupElement("foo"), LookupElement("fo")), 4, "fo")

  @Test
  fun `the client's preview request gives the item's diff, null where there is none`(): Unit = runBlocking {
    val bind = BindLookupModel(session, EditorFactory.getInstance().createEditor(DocumentImpl("x = fo + 1")), lookup)
    val diff = bind(Lifetime.Eternal, 0) as RdIntentionPreviewDiff
    assertEquals("x = fo + 1 -> x = foo + 1", "${diff.originalText} -> ${diff.modifiedText}")
    assertNull(bind(Lifetime.Eternal, 1))
    assertNull(bind(Lifetime.Eternal, 2))
    client.disconnect()
  }
}
