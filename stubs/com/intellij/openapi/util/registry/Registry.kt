// Stand-in for the IDE platform (not the real library): registry values set by the host; a key never set reads false.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, String>()

  /**
   * Unset keys read false here; the platform throws for unknown keys.
   */
  @JvmStatic
  fun `is`(key: String): Boolean = values[key]?.toBoolean() ?: false

  @JvmStatic
  fun stringValue(key: String): String = values[key] ?: ""
}
