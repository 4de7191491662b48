// Stand-in for the IDE platform (not the real library): something that takes a value.
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}
