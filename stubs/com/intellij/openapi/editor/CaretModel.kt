// Stand-in for the IDE platform (not the real library): where an editor's caret stands.
package com.intellij.openapi.editor

class CaretModel {
  var offset: Int = 0
}
