// Stand-in for the IDE platform (not the real library): how the IDE was started; this host runs as a remote development backend.
package com.intellij.idea

object AppMode {
  /**
   * Always true here, unlike the platform, which depends on how it started.
   */
  @JvmStatic
  fun isRemoteDevHost(): Boolean = true
}
