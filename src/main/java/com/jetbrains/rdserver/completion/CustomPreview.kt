/*
 * Builds a completion preview as a diff of the whole document before and after inserting the item,
 * and returns null once the lifetime has ended or the editor is disposed.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

// The preview of the lookup's item at index: the document with the typed prefix replaced by the item; none when out of range.
@Suppress("UNUSED_PARAMETER")
internal suspend fun getCustomPreview(lifetime: Lifetime, session: ClientProjectSession, editor: Editor, lookup: LookupImpl, index: Int): IntentionPreviewInfo? {
  if (lifetime.isNotAlive) return null
  if (editor.isDisposed) return null
  val item = lookup.items.getOrNull(index) ?: return null
  val text = editor.document.text
  // end is where the typed prefix stops: with lookupStart 10 and prefix "fo", characters 10 to 12
  // are replaced.
  val end = lookup.lookupStart + lookup.prefix.length
  // When the typed text already equals the item's string there is nothing to show, so the empty
  // preview is returned.
  if (text.substring(lookup.lookupStart, end) == item.lookupString) return IntentionPreviewInfo.EMPTY
  // A document without a file gets an empty name.
  val fileName = FileDocumentManager.getInstance().getFile(editor.document)?.name.orEmpty()
  return IntentionPreviewInfo.CustomDiff(fileName, text, text.replaceRange(lookup.lookupStart, end, item.lookupString))
}
