// Stand-in for the IDE platform (not the real library): temporary files and safe file names.
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files

object FileUtil {
  @JvmStatic
  fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File {
    val file = Files.createTempFile(prefix, suffix).toFile()
    if (deleteOnExit) file.deleteOnExit()
    return file
  }

  @JvmStatic
  fun sanitizeFileName(name: String): String = name.replace(Regex("[^\\w.-]"), "_")
}
