// Stand-in for the platform's split-mode helpers (not the real library): the bytes of a browser request's post data.
package com.jetbrains.rd.platform.codeWithMe.cef

import java.io.ByteArrayOutputStream
import java.util.Vector
import org.cef.network.CefPostData
import org.cef.network.CefPostDataElement

fun CefPostData?.asByteArray(): ByteArray? {
  if (this == null || elementCount == 0) return null
  val elements = Vector<CefPostDataElement>().also { getElements(it) }
  val out = ByteArrayOutputStream()
  for (element in elements) {
    val bytes = ByteArray(element.bytesCount)
    out.write(bytes, 0, element.getBytes(bytes.size, bytes))
  }
  return out.toByteArray()
}
