/*
 * Turns a host RelativePoint into a popup position context for one client session. The converter
 * storage supplies the client's id for the point's component. The balloon position goes along in
 * either form of context, and the size is not used.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeBalloonPosition
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.ui.bindable.ConverterStorage
import java.awt.Dimension

// Where the client places something shown at a host point: at a component the client knows, else at the point on screen.
object BeBackendContextProvider {
  @Suppress("UNUSED_PARAMETER")
  fun getPointContext(session: ClientAppSession, point: RelativePoint, size: Dimension?, position: BeBalloonPosition? = null): BePopupPositionContext? {
    val id = ConverterStorage.getComponentId(point.component, session)
    // A component known to the client anchors the popup top-left to its top-left corner; the
    // point's offset within the component is not sent.
    if (id != null) {
      return BePopupPositionComponentContext(BePopupRelativePoint(UIElementId(id.toString()), BeComponentAnchor.TOP_LEFT, BeComponentAnchor.TOP_LEFT), position)
    }
    val screenPoint = point.screenPoint
    return BePopupPositionScreenPointContext(screenPoint.x, screenPoint.y, position)
  }
}
