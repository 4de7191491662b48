// Stand-in for the IDE platform (not the real library): where to show a popup, relative to an owner or at a screen point.
package com.intellij.openapi.ui.popup

import java.awt.Component

enum class PopupAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

class PopupShowOptions(val owner: Component, val screenX: Int, val screenY: Int, val ownerAnchor: PopupAnchor?, val popupAnchor: PopupAnchor)

class PopupShowOptionsBuilder(private val owner: Component) {
  private var x = 0
  private var y = 0
  private var ownerAnchor: PopupAnchor? = null
  private var popupAnchor = PopupAnchor.TOP_LEFT

  fun screenPoint(x: Int, y: Int): PopupShowOptionsBuilder = apply { this.x = x; this.y = y }

  fun anchors(ownerAnchor: PopupAnchor, popupAnchor: PopupAnchor): PopupShowOptionsBuilder = apply { this.ownerAnchor = ownerAnchor; this.popupAnchor = popupAnchor }

  fun build(): PopupShowOptions = PopupShowOptions(owner, x, y, ownerAnchor, popupAnchor)
}
