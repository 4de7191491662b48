// Stand-in for the IDE platform (not the real library): writes a zip archive.
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class Compressor : Closeable {
  class Zip(file: File) : Compressor() {
    private val out = ZipOutputStream(file.outputStream().buffered())

    fun addFile(entryName: String, content: ByteArray) {
      out.putNextEntry(ZipEntry(entryName))
      out.write(content)
      out.closeEntry()
    }

    fun addFile(entryName: String, file: File) {
      addFile(entryName, file.readBytes())
    }

    override fun close() {
      out.close()
    }
  }
}
