// Stand-in for the IDE platform (not the real library): a typed key, equal only to itself.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  companion object {
    @JvmStatic
    fun <T> create(name: String): Key<T> = Key(name)
  }
}
