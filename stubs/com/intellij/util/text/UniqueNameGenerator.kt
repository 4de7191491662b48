// Stand-in for the IDE platform (not the real library): gives each name once, numbering repeats.
package com.intellij.util.text

class UniqueNameGenerator {
  private val used = HashSet<String>()

  fun generateUniqueName(name: String): String {
    var candidate = name
    var i = 2
    while (!used.add(candidate)) candidate = name + i++
    return candidate
  }
}
