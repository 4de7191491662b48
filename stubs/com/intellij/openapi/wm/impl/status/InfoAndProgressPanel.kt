// Stand-in for the IDE platform (not the real library): the client property that marks a balloon as fake.
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  @JvmField
  val FAKE_BALLOON: Any = Any()
}
