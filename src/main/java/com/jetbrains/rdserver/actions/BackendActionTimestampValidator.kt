package com.jetbrains.rdserver.actions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName

interface BackendActionTimestampValidator {
  companion object {
    val EP: ExtensionPointName<BackendActionTimestampValidator> =
      ExtensionPointName(decode("", 24, intArrayOf(78, 12, 84, 14, 104, 25, 92)))

    // Restores the extension point name from its encoded form.
    private fun decode(encoded: String, key: Int, table: IntArray): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor table[i % table.size])).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Validates the timestamps requested by the client against the actual ones.
   *
   * @param session client session.
   * @param actionId ID of the action to validate timestamps for.
   * @param requestSet set of timestamps received from the client.
   * @param actualSet set of actual timestamps from the current backend.
   * @return the upgrade result, or null.
   */
  fun validate(
    session: ClientAppSession,
    actionId: String,
    requestSet: ActionTimestampSet,
    actualSet: ActionTimestampSet,
  ): TimestampUpgradeResult?
}
