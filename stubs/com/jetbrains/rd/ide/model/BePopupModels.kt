// Stand-in for the generated popup protocol model (not the real library): popups, balloons and where the client places them.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BeComponentAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER }

enum class BeBalloonPosition { Below, Above, Left, Right }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

data class BePopupRelativePoint(val component: UIElementId, val componentAnchor: BeComponentAnchor, val popupAnchor: BeComponentAnchor)

abstract class BePopupPositionContext

data class BePopupPositionComponentContext(val point: BePopupRelativePoint, val position: BeBalloonPosition? = null) : BePopupPositionContext()

class BePopupPositionDataContextContext : BePopupPositionContext()

class BePopupPositionFocusContext : BePopupPositionContext()

data class BePopupPositionActiveWindowContext(val projectId: RdProjectId) : BePopupPositionContext()

data class BePopupPositionScreenPointContext(val x: Int, val y: Int, val position: BeBalloonPosition? = null) : BePopupPositionContext()

data class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BeBalloonPosition? = null) : BePopupPositionContext()

data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId, val position: BeBalloonPosition? = null) : BePopupPositionContext()

data class BePopupPositionEditorGutterContext(val line: Int, val column: Int, val textControlId: TextControlId, val position: BeBalloonPosition?) : BePopupPositionContext()

class BeAbstractPopup(val content: BeControl, val title: String?, val adText: String?, val context: BePopupPositionContext?, val cancelOnClickOutside: Boolean) {
  val result = Property<DialogResult?>(null)
  val resize = Signal<BeControlSize>()
  val loaded = Signal<Unit>()
  val dataId = OptProperty<Int>()
  var isBound = false
}

class BeVoidSignal(private val signal: Signal<Unit> = Signal()) : ISignal<Unit> by signal {
  fun fire() = signal.fire(Unit)
}

data class BeBalloonSettings(val title: String?)

class BeBalloon(val content: BeControl, val settings: BeBalloonSettings) {
  val hideWithResult = Signal<Boolean>()
  val context = Property<BePopupPositionContext?>(null)
  val updateLayout = BeVoidSignal()
}

class BePopupUiModel {
  val activePopups = ViewableMap<Int, BeAbstractPopup>()
  val beBalloons = ViewableMap<Int, BeBalloon>()

  init {
    activePopups.view(Lifetime.Eternal) { entry, _, popup ->
      popup.isBound = true
      entry.onTermination { popup.isBound = false }
    }
  }
}
