// Stand-in for the IDE platform (not the real library): a file with its path and text.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(val path: String, val text: String) {
  constructor(path: Path) : this(path.toString(), if (Files.isRegularFile(path)) Files.readString(path) else "")

  val name: String
    get() = toNioPath().fileName.toString()

  fun toNioPath(): Path = Path.of(path)
}
