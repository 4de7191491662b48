// Stand-in for the IDE platform (not the real library): something that releases what it holds when disposed.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
