// Stand-in for the IDE platform (not the real library): a settings page, its registration in plugin.xml, its optional top component, and the error its apply may raise.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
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

  companion object {
    @JvmField
    val APPLICATION_CONFIGURABLE = ExtensionPointName<ConfigurableEP>("com.intellij.applicationConfigurable")

    @JvmField
    val PROJECT_CONFIGURABLE = ExtensionPointName<ConfigurableEP>("com.intellij.projectConfigurable")
  }
}

class ConfigurableEP {
  @JvmField
  var id = ""

  @JvmField
  var instance = ""

  @JvmField
  var groupId = ""
}

class ConfigurationException(message: String, val title: String = "") : Exception(message) {
  val messageHtml: HtmlChunk
    get() = HtmlChunk.text(message ?: "")
}
