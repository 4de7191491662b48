// Stand-in for the split-mode platform helpers (not the real library): removes a temporary file or folder with its content.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import java.nio.file.Path

fun deleteTempDirectory(path: Path) {
  path.toFile().deleteRecursively()
}
