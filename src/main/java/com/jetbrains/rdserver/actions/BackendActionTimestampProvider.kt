/*
 * Declares the extension point through which backend providers build action timestamp sets, either
 * from an IDE data context or from a received protocol model.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionTimestampSetModel

interface BackendActionTimestampProvider {
  companion object {
    val EP: ExtensionPointName<BackendActionTimestampProvider> =
      ExtensionPointName(decode("", 85, intArrayOf(107, 4, 60, 15, 65, 60, 10)))

    // Restores the extension point name from its encoded form.
    private fun decode(encoded: String, key: Int, table: IntArray): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        // Each character is XORed with the key combined with the table entry at its index, cycling
        // through the table by modulo.
        chars[i] = (chars[i].code xor (key xor table[i % table.size])).toChar()
      }
      return String(chars).intern()
    }
  }

  fun createSet(dataContext: DataContext): ActionTimestampSet
  fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet
}
