// Stand-in for the JetBrains annotations (not the real library): marks API that may still change.
package org.jetbrains.annotations

object ApiStatus {
  /**
   * Unlike the library's annotation, which is limited to declarations such as types, methods and
   * fields, this one has no target list.
   */
  @Retention(AnnotationRetention.BINARY)
  annotation class Experimental
}
