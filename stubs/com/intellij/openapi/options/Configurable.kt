// Stand-in for the IDE platform (not the real library): a settings page, its optional top component, and the error its apply may raise.
package com.intellij.openapi.options

import com.intellij.openapi.util.text.HtmlChunk
import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?

  val isModified: Boolean

  fun apply()

  fun reset() {}

  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  val displayName: String

  interface TopComponentController {
    fun showProgress(start: Boolean)
  }

  interface TopComponentProvider {
    fun getCenterComponent(controller: TopComponentController): JComponent
  }
}

class ConfigurationException(message: String, val title: String = "") : Exception(message) {
  val messageHtml: HtmlChunk
    get() = HtmlChunk.text(message ?: "")
}
