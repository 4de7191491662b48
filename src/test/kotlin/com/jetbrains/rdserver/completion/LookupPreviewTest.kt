package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import testHost.TestHost

class LookupPreviewTest {
  private val client = TestHost.connect()
  private val session = client.openProject(TestHost.project)

  private fun editor(disposed: Boolean) = object : Editor by EditorFactory.getInstance().createEditor(DocumentImpl("x = fo + 1")) {
    override val isDisposed = disposed
  }

  private val lookup = LookupImpl(listOf(LookupElement("foo"), LookupElement("fo")), 4, "fo")

  @Test
  fun `the client's preview request gives the item's diff, null where there is none`(): Unit = runBlocking {
    val bind = BindLookupModel(session, editor(false), lookup)
    val diff = bind(Lifetime.Eternal, 0) as RdIntentionPreviewDiff
    assertEquals("x = fo + 1 -> x = foo + 1", "${diff.originalText} -> ${diff.modifiedText}")
    assertNull(bind(Lifetime.Eternal, 1))
    assertNull(bind(Lifetime.Eternal, 2))
    assertNull(CreateCustomLookupModel()(Lifetime.Eternal, 0))
    client.disconnect()
  }

  @Test
  fun `no preview once the request's lifetime ended or the editor is disposed`(): Unit = runBlocking {
    val ended = LifetimeDefinition().also { it.terminate() }
    assertNull(BindLookupModel(session, editor(false), lookup)(ended, 0))
    assertNull(BindLookupModel(session, editor(true), lookup)(Lifetime.Eternal, 0))
    client.disconnect()
  }
}
