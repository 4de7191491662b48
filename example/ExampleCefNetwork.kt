/*
 * Provides in-memory versions of the CEF request, response, post-data and post-data-element types,
 * so request data can be built from plain Kotlin values and read back through the CEF API. A
 * request holds a URL, a method, a fixed header map and optional post data. Post data wraps a
 * fixed list of elements, and each byte element wraps one array. The request, post data and
 * element throw UnsupportedOperationException from most of their mutators, while the response
 * keeps the status, MIME type and headers that callers set. All four dispose methods do nothing.
 */
package org.cef.network

import org.cef.handler.CefLoadHandler
import java.util.Vector

// The browser's request, response and post data as the browser bridge hands them over (their API constructors are package-private)
class ExampleCefRequest(private var url: String, private var method: String, private val headers: Map<String, String>, private var postData: CefPostData?) : CefRequest() {
  override fun dispose() {}
  /**
   * Every request reports the same identifier, 1, whatever its URL or method.
   */
  override fun getIdentifier(): Long = 1
  override fun isReadOnly(): Boolean = true
  override fun getURL(): String = url
  override fun setURL(url: String) { this.url = url }
  override fun getMethod(): String = method
  override fun setMethod(method: String) { this.method = method }
  override fun setReferrer(url: String?, policy: ReferrerPolicy?) = throw UnsupportedOperationException()
  override fun getReferrerURL(): String? = null
  override fun getReferrerPolicy(): ReferrerPolicy = ReferrerPolicy.REFERRER_POLICY_DEFAULT
  override fun getPostData(): CefPostData? = postData
  override fun setPostData(postData: CefPostData?) { this.postData = postData }
  /**
   * Lookup goes straight to the map passed to the constructor, so a name matches only as that map
   * compares keys.
   */
  override fun getHeaderByName(name: String): String? = headers[name]
  override fun setHeaderByName(name: String?, value: String?, overwrite: Boolean) = throw UnsupportedOperationException()
  /**
   * Copies into the caller's map instead of returning one; any entry already there under the same
   * key is overwritten.
   */
  override fun getHeaderMap(headerMap: MutableMap<String, String>) { headerMap.putAll(headers) }
  override fun setHeaderMap(headerMap: MutableMap<String, String>?) = throw UnsupportedOperationException()
  override fun set(url: String?, method: String?, postData: CefPostData?, headerMap: MutableMap<String, String>?) = throw UnsupportedOperationException()
  override fun getFlags(): Int = 0
  override fun setFlags(flags: Int) = throw UnsupportedOperationException()
  override fun getFirstPartyForCookies(): String? = null
  override fun setFirstPartyForCookies(url: String?) = throw UnsupportedOperationException()
  /**
   * These values are fixed: every request is reported as an XHR resource reached by a link
   * transition, with no flags, referrer or first-party URL.
   */
  override fun getResourceType(): ResourceType = ResourceType.RT_XHR
  override fun getTransitionType(): TransitionType = TransitionType.TT_LINK
}

class ExampleCefResponse : CefResponse() {
  /**
   * Stays 0 until setStatus is called.
   */
  private var status = 0
  private var mimeType: String? = null
  /**
   * Case-insensitive ordering makes get, set and the containment check in setHeaderByName treat
   * 'Content-Type' and 'content-type' as one header, so setting both leaves one entry.
   */
  val headers = java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)

  override fun dispose() {}
  override fun isReadOnly(): Boolean = false
  /**
   * No error is stored: getError always reports ERR_NONE and setError throws.
   */
  override fun getError(): CefLoadHandler.ErrorCode = CefLoadHandler.ErrorCode.ERR_NONE
  override fun setError(errorCode: CefLoadHandler.ErrorCode?) = throw UnsupportedOperationException()
  override fun getStatus(): Int = status
  override fun setStatus(status: Int) { this.status = status }
  override fun getStatusText(): String? = null
  override fun setStatusText(statusText: String?) = throw UnsupportedOperationException()
  override fun getMimeType(): String? = mimeType
  override fun setMimeType(mimeType: String?) { this.mimeType = mimeType }
  override fun getHeaderByName(name: String): String? = headers[name]
  /**
   * With overwrite false, an existing header keeps its value even under a differently cased name.
   * For example, after 'A'='1', setHeaderByName('a', '2', false) leaves '1', while overwrite true
   * replaces it.
   */
  override fun setHeaderByName(name: String, value: String, overwrite: Boolean) { if (overwrite || name !in headers) headers[name] = value }
  override fun getHeaderMap(headerMap: MutableMap<String, String>) { headerMap.putAll(headers) }
  /**
   * Merges instead of replacing: headers absent from headerMap stay, and those in it overwrite
   * matches compared without regard to case.
   */
  override fun setHeaderMap(headerMap: MutableMap<String, String>) { headers.putAll(headerMap) }
}

class ExampleCefPostData(private val elements: List<CefPostDataElement>) : CefPostData() {
  override fun dispose() {}
  override fun isReadOnly(): Boolean = true
  override fun getElementCount(): Int = elements.size
  /**
   * Appends the same element instances to the caller's vector on each call and leaves anything
   * already in the vector in place.
   */
  override fun getElements(elements: Vector<CefPostDataElement>) { elements.addAll(this.elements) }
  override fun removeElement(element: CefPostDataElement?): Boolean = throw UnsupportedOperationException()
  override fun addElement(element: CefPostDataElement?): Boolean = throw UnsupportedOperationException()
  override fun removeElements() = throw UnsupportedOperationException()
}

class ExampleCefPostDataBytes(private val bytes: ByteArray) : CefPostDataElement() {
  override fun dispose() {}
  override fun isReadOnly(): Boolean = true
  override fun setToEmpty() = throw UnsupportedOperationException()
  override fun setToFile(fileName: String?) = throw UnsupportedOperationException()
  override fun setToBytes(size: Int, bytes: ByteArray?) = throw UnsupportedOperationException()
  override fun getType(): Type = Type.PDE_TYPE_BYTES
  override fun getFile(): String? = null
  override fun getBytesCount(): Int = bytes.size
  /**
   * Copies at most size bytes from the start of the array and returns the count copied. A 10-byte
   * element read with size 4 copies and returns 4; read with size 20 it copies and returns 10. The
   * target must hold that many bytes, or arraycopy throws IndexOutOfBoundsException.
   */
  override fun getBytes(size: Int, bytes: ByteArray): Int = minOf(size, this.bytes.size).also { System.arraycopy(this.bytes, 0, bytes, 0, it) }
}
