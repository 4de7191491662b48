// Stand-in for the IDE platform (not the real library): the text a component shows while it has nothing else, and components that have one.
package com.intellij.util.ui

class StatusText {
  var text: String = ""
}

interface ComponentWithEmptyText {
  val emptyText: StatusText
}
