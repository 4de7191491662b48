// Stand-in for the IDE platform (not the real library): a message bundle; a key it lacks gives the missing-key text.
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

open class DynamicBundle(private val path: String) {
  private val bundle: ResourceBundle? by lazy {
    try {
      ResourceBundle.getBundle(path)
    }
    catch (_: MissingResourceException) {
      null
    }
  }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: return "!$key!"
    return MessageFormat.format(pattern, *params)
  }
}
