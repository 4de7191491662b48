// Stand-in for the IDE platform (not the real library): which IDE this is, from its platform prefix.
package com.intellij.util

object PlatformUtils {
  private val prefix: String
    get() = System.getProperty("idea.platform.prefix", "idea")

  @JvmStatic
  fun isCLion(): Boolean = prefix == "CLion"

  @JvmStatic
  fun isAppCode(): Boolean = prefix == "AppCode"
}
