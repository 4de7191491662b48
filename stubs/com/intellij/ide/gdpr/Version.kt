// Stand-in for the IDE platform (not the real library): the version of an accepted agreement document.
package com.intellij.ide.gdpr

class Version(val major: Int, val minor: Int) {
  override fun toString(): String = "$major.$minor"
}
