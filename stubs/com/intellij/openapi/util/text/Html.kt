// Stand-in for the IDE platform (not the real library): building HTML text, escaped where it is plain text.
package com.intellij.openapi.util.text

open class HtmlChunk(private val html: String) {
  class Element(private val tag: String) : HtmlChunk("<$tag/>") {
    fun children(body: String): HtmlChunk = HtmlChunk("<$tag>$body</$tag>")
  }

  override fun toString(): String = html

  companion object {
    @JvmStatic
    fun text(text: String): HtmlChunk = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))

    @JvmStatic
    fun html(): Element = Element("html")
  }
}

class HtmlBuilder {
  private val content = StringBuilder()

  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { content.append(chunk) }

  fun br(): HtmlBuilder = apply { content.append("<br/>") }

  fun wrapWith(element: HtmlChunk.Element): HtmlChunk = element.children(content.toString())
}
