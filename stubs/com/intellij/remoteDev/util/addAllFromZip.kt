// Stand-in for the IDE platform (not the real library): copies the entries of a zip into another, under a folder.
package com.intellij.remoteDev.util

import com.intellij.util.io.Compressor
import java.nio.file.Path
import java.util.zip.ZipFile

fun Compressor.Zip.addAllFromZip(zip: Path, prefix: String) {
  ZipFile(zip.toFile()).use { source ->
    for (entry in source.entries()) {
      if (!entry.isDirectory) addFile("$prefix/${entry.name}", source.getInputStream(entry).use { it.readBytes() })
    }
  }
}
