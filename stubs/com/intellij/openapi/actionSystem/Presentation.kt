// Stand-in for the IDE platform (not the real library): how an action shows itself.
package com.intellij.openapi.actionSystem

class Presentation {
  var text: String? = null
  var isVisible: Boolean = true
  var isEnabled: Boolean = true
}
